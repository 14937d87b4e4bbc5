-- Stand-in for the iSeries: the library TORLIB with its piece-movement file PEZMOV, which
-- BolfatMaker reads through AsJDBC (pezmov.lf in etc/bolfat/bolfatmaker.properties, the
-- connection in etc/db/iseries.properties), with a few sample movements; plus, in bolfat,
-- the customer and price list they are delivered to. Load as root: mysql < stubs/iseries.sql
DROP DATABASE IF EXISTS TORLIB;
CREATE DATABASE TORLIB CHARACTER SET utf8mb4;
GRANT ALL ON TORLIB.* TO 'bolfat'@'localhost';
GRANT ALL ON TORLIB.* TO 'bolfat'@'127.0.0.1';
CREATE TABLE TORLIB.PEZMOV (
  pmterp CHAR(3) NOT NULL,
  pmarti CHAR(8) NOT NULL,
  pmdise CHAR(6) NOT NULL,
  pmvari CHAR(4) NOT NULL,
  pmncat NUMERIC(7,0) NOT NULL,
  pmnpez NUMERIC(3,0) NOT NULL,
  pmmtpz NUMERIC(7,2) NOT NULL,
  pmmtbo NUMERIC(7,2) NOT NULL,
  pmkgpz NUMERIC(7,2) NOT NULL,
  pmmill NUMERIC(9,2) NOT NULL,
  pmsubb NUMERIC(7,2) NOT NULL
);
INSERT INTO TORLIB.PEZMOV VALUES
 ('TOR', 'LANA-12', '1040', '01', 7100001, 1, 62.50, 62.50, 31.20, 3800, 1200),
 ('TOR', 'LANA-12', '1040', '02', 7100001, 2, 60.00, 60.00, 30.10, 4500, 2500),
 ('TOR', 'COT 7',   '220',  '01', 7100002, 1, 55.00, 55.00, 22.40, 5200, 1200),
 ('XYZ', 'COT 7',   '220',  '01', 7100003, 1, 50.00, 50.00, 20.00, 5200, 1200);

REPLACE INTO bolfat.ANACLI (aaancf, aaclfo, aarsoc, aaindi, aatcap, aaloca, aaprov, aanazi, aatlis, aativa, aapiva)
 VALUES ('C', '010001', 'Lanificio Esempio S.p.A.', 'Via dei Telai 1', '13900', 'Biella', 'BI', 'IT', 'LAV', '22', '01234567890');
DELETE FROM bolfat.ORDLIS WHERE olclie = '010001';
INSERT INTO bolfat.ORDLIS (olclie, oltlis, dzfl20, olmtc1, olmtc2, olfil1, olfil2, olfil3,
  olpr01, olpr02, olpr03, olpr06, olpr07, olpr08) VALUES
 ('010001', 'LAV', '',     1500, 3000, 4000, 5000, 6000, 0.0100, 0.0110, 0.0120, 0.0130, 0.0140, 0.0150),
 ('010001', 'LAV', 'LANA', 1500, 3000, 4000, 5000, 6000, 0.0200, 0.0210, 0.0220, 0.0230, 0.0240, 0.0250);
