#!/bin/bash
# Creates the `bolfat` database from scratch on the local MariaDB server.
# Run from the project root as root (unix socket login): bash etc/db/setup.sh
# Drops any existing `bolfat` database.
set -euo pipefail
cd "$(dirname "$0")/../.."

mysql --default-character-set=utf8mb4 <<'SQL'
DROP DATABASE IF EXISTS bolfat;
CREATE DATABASE bolfat CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'bolfat'@'localhost' IDENTIFIED BY 'bolfat';
CREATE USER IF NOT EXISTS 'bolfat'@'127.0.0.1' IDENTIFIED BY 'bolfat';
GRANT ALL PRIVILEGES ON bolfat.* TO 'bolfat'@'localhost';
GRANT ALL PRIVILEGES ON bolfat.* TO 'bolfat'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

mysql --default-character-set=utf8mb4 bolfat < etc/db/schema.sql

echo "database bolfat ready"
