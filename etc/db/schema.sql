-- schema.sql: tables and starting data of the `bolfat` database (MariaDB,
-- utf8mb4) used by Fattes, Bolfat, BolfatMaker, Sqcliw, Sqtabw and Ordlis.
-- Load it with etc/db/setup.sh, which drops and re-creates the database.
--
-- The code runs with sql_mode='' (set in the JDBC URL) and writes '' into
-- numeric columns and compares dates with 0, so every column has a default:
-- numbers 0, texts '', dates NULL.  Codes are CHAR (client 6, causal/table 3),
-- free text VARCHAR with the length of its input field, quantities, weights
-- and amounts DECIMAL(12,2) (PrintBol cuts them as text: two decimals),
-- prices DECIMAL(.,4).

SET NAMES utf8mb4;

-- ---------------------------------------------------------------------------
-- TABELLE: every small code table, keyed by type (tb3) and code (tb6).
-- tb3 = '...' lists the types (Sqtabw opens on it); tb3 = 'N££' holds the
-- document counters as zero-padded digits at the start of tbdati.
-- ---------------------------------------------------------------------------
CREATE TABLE TABELLE (
  tb3     CHAR(3)  NOT NULL DEFAULT '',
  tb6     CHAR(6)  NOT NULL DEFAULT '',
  tbdati  CHAR(60) NOT NULL DEFAULT '',
  PRIMARY KEY (tb3, tb6)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- ANACLI: customers, carriers and shipping addresses.  The first two columns
-- must stay aaancf, aaclfo: Sqcliw returns the value of column 1.
-- ---------------------------------------------------------------------------
CREATE TABLE ANACLI (
  aaancf  CHAR(1)       NOT NULL DEFAULT 'C',
  aaclfo  CHAR(6)       NOT NULL DEFAULT '',
  aaclfa  CHAR(6)       NOT NULL DEFAULT '',    -- invoice to
  aaclsp  CHAR(6)       NOT NULL DEFAULT '',    -- ship to
  aanoco  VARCHAR(10)   NOT NULL DEFAULT '',    -- short name
  aarsoc  VARCHAR(30)   NOT NULL DEFAULT '',
  aarso2  VARCHAR(30)   NOT NULL DEFAULT '',
  aaindi  VARCHAR(30)   NOT NULL DEFAULT '',
  aaind2  VARCHAR(30)   NOT NULL DEFAULT '',
  aatcap  VARCHAR(8)    NOT NULL DEFAULT '',
  aaloca  VARCHAR(20)   NOT NULL DEFAULT '',
  aaprov  VARCHAR(10)   NOT NULL DEFAULT '',
  aanazi  VARCHAR(10)   NOT NULL DEFAULT '',
  aatpag  CHAR(3)       NOT NULL DEFAULT '',    -- TABELLE PAG
  aacpag  VARCHAR(4)    NOT NULL DEFAULT '',    -- e-invoice CondizioniPagamento (TP02)
  aampag  VARCHAR(4)    NOT NULL DEFAULT '',    -- e-invoice ModalitaPagamento (MP05)
  aatlis  CHAR(3)       NOT NULL DEFAULT '',    -- TABELLE LIS
  aaspe1  CHAR(6)       NOT NULL DEFAULT '',    -- carriers (ANACLI codes)
  aaspe2  CHAR(6)       NOT NULL DEFAULT '',
  aaspe3  CHAR(6)       NOT NULL DEFAULT '',
  aapiva  VARCHAR(16)   NOT NULL DEFAULT '',    -- country prefix + VAT number
  aacfis  VARCHAR(16)   NOT NULL DEFAULT '',
  aativa  VARCHAR(3)    NULL     DEFAULT NULL,  -- TABELLE IVA code, NULL = not set (Bolfat: 22)
  aanatu  VARCHAR(4)    NOT NULL DEFAULT '',    -- e-invoice Natura for exempt codes
  aanles  INT           NOT NULL DEFAULT 0,     -- declaration of intent: number
  aadles  DATE          NULL     DEFAULT NULL,  --   date
  aanprt  VARCHAR(24)   NOT NULL DEFAULT '',    --   protocol
  aaplaf  INT           NOT NULL DEFAULT 0,     --   plafond
  aatele  VARCHAR(30)   NOT NULL DEFAULT '',
  aanfax  VARCHAR(30)   NOT NULL DEFAULT '',
  aamail  VARCHAR(30)   NOT NULL DEFAULT '',
  aampec  VARCHAR(60)   NOT NULL DEFAULT '',
  aacana  VARCHAR(7)    NOT NULL DEFAULT '',    -- e-invoice CodiceDestinatario
  aaiban  VARCHAR(34)   NOT NULL DEFAULT '',
  aacabi  VARCHAR(5)    NOT NULL DEFAULT '',
  aaccab  VARCHAR(5)    NOT NULL DEFAULT '',
  dzfl20  VARCHAR(20)   NOT NULL DEFAULT '',    -- notes (carrier: register number)
  PRIMARY KEY (aaancf, aaclfo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- BOLTES: delivery note headers; btprbo is max+1 per customer,
-- btnubo/btdabo the printed number and date.
-- ---------------------------------------------------------------------------
CREATE TABLE BOLTES (
  btancf  CHAR(1)        NOT NULL DEFAULT 'C',
  btclfo  CHAR(6)        NOT NULL DEFAULT '',
  btprbo  INT            NOT NULL DEFAULT 0,
  btclsp  CHAR(6)        NOT NULL DEFAULT '',
  bttxab  CHAR(3)        NOT NULL DEFAULT '',   -- TABELLE XAB
  btdxab  VARCHAR(60)    NOT NULL DEFAULT '',
  btspe1  CHAR(6)        NOT NULL DEFAULT '',
  btspe2  CHAR(6)        NOT NULL DEFAULT '',
  btspe3  CHAR(6)        NOT NULL DEFAULT '',
  btaspe  CHAR(3)        NOT NULL DEFAULT '',   -- TABELLE ASP
  bttprt  CHAR(3)        NOT NULL DEFAULT '',   -- TABELLE PRT
  bttmez  CHAR(3)        NOT NULL DEFAULT '',   -- TABELLE MEZ
  bttlis  CHAR(3)        NOT NULL DEFAULT '',
  btncol  INT            NOT NULL DEFAULT 0,
  btkglo  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  btkgne  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  btkgta  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  bttsta  CHAR(3)        NOT NULL DEFAULT '',
  bttpag  CHAR(3)        NOT NULL DEFAULT '',
  btnote  VARCHAR(50)    NOT NULL DEFAULT '',
  btflgx  CHAR(1)        NOT NULL DEFAULT '',   -- D / M / V
  btnubo  INT            NOT NULL DEFAULT 0,
  btdabo  DATE           NULL     DEFAULT NULL,
  PRIMARY KEY (btancf, btclfo, btprbo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- BOLFAT: the rows of delivery notes (bfprbo/bfpbri) and of invoices
-- (bfprfa/bfpfri).  No primary key: a row entered straight into an invoice
-- has bfprbo = bfpbri = 0, a delivery row not yet invoiced has no bfprfa.
-- bfprfa is NULL until the row is invoiced (PrintBol picks up such rows with
-- "bfprfa IS NULL"); Bolfat sets it to 0 when a row is taken off an invoice.
-- ---------------------------------------------------------------------------
CREATE TABLE BOLFAT (
  bfancf  CHAR(1)        NOT NULL DEFAULT 'C',
  bfclfo  CHAR(6)        NOT NULL DEFAULT '',
  bfprbo  INT            NOT NULL DEFAULT 0,
  bfpbri  INT            NOT NULL DEFAULT 0,
  bfclfa  CHAR(6)        NOT NULL DEFAULT '',
  bfprfa  INT            NULL     DEFAULT NULL,
  bfpfri  INT            NOT NULL DEFAULT 0,
  bfnubo  INT            NOT NULL DEFAULT 0,
  bfdabo  DATE           NULL     DEFAULT NULL,
  bfnufa  INT            NOT NULL DEFAULT 0,
  bfdafa  DATE           NULL     DEFAULT NULL,
  bftcfr  CHAR(3)        NOT NULL DEFAULT '',   -- TABELLE CFR
  bfdcfr  VARCHAR(60)    NOT NULL DEFAULT '',
  bftsta  CHAR(3)        NOT NULL DEFAULT '',
  bfardi  VARCHAR(16)    NOT NULL DEFAULT '',   -- article text
  bfarti  VARCHAR(8)     NOT NULL DEFAULT '',   -- article / design / variant codes
  bfdise  VARCHAR(6)     NOT NULL DEFAULT '',
  bfvari  VARCHAR(4)     NOT NULL DEFAULT '',
  bfncat  VARCHAR(24)    NOT NULL DEFAULT '',   -- warp / piece numbers (text)
  bfnpez  VARCHAR(15)    NOT NULL DEFAULT '',
  bfncol  INT            NOT NULL DEFAULT 0,
  bftcon  CHAR(3)        NOT NULL DEFAULT '',
  bftcom  CHAR(3)        NOT NULL DEFAULT '',
  bftlis  CHAR(3)        NOT NULL DEFAULT '',
  bfprez  DECIMAL(14,4)  NOT NULL DEFAULT 0,
  bfimpo  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  bfscon  DECIMAL(5,2)   NOT NULL DEFAULT 0,
  bfkglo  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  bfkgne  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  bfkgta  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  bftunm  CHAR(3)        NOT NULL DEFAULT '',   -- TABELLE UNM
  bfqtlo  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  bfqtne  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  bfqtbo  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  bfqtgg  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  bfsubb  INT            NOT NULL DEFAULT 0,    -- warp beam (DISPOS dpsubb)
  bfdisp  BIGINT         NOT NULL DEFAULT 0,    -- disposition (DISPOH dpdisp)
  KEY bolfat_bolla   (bfancf, bfclfo, bfprbo, bfpbri),
  KEY bolfat_fattura (bfclfo, bfprfa, bfpfri),
  KEY bolfat_pezza   (bfncat, bfnpez)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- FATSBF: history of invoiced rows, same columns as BOLFAT (Miner "da storico").
CREATE TABLE FATSBF LIKE BOLFAT;

-- ---------------------------------------------------------------------------
-- FATTES: invoice headers; faprfa is max+1 per customer, fanufa/fadafa the
-- printed number and date (fanufa 0 = not issued yet).
-- fadles is text: it gets '' or the customer's declaration date as text.
-- faxprg is text: '' means no e-invoice sending number taken yet.
-- ---------------------------------------------------------------------------
CREATE TABLE FATTES (
  faclfa  CHAR(6)        NOT NULL DEFAULT '',
  faprfa  INT            NOT NULL DEFAULT 0,
  faclsp  CHAR(6)        NOT NULL DEFAULT '',
  fatcft  CHAR(3)        NOT NULL DEFAULT '',   -- TABELLE CFT
  fadcft  VARCHAR(60)    NOT NULL DEFAULT '',
  fatlis  CHAR(3)        NOT NULL DEFAULT '',
  fativa  INT            NOT NULL DEFAULT 0,    -- VAT rate, or code 50..69
  fatsta  CHAR(3)        NOT NULL DEFAULT '',
  fatpag  CHAR(3)        NOT NULL DEFAULT '',   -- TABELLE PAG
  fanote  VARCHAR(50)    NOT NULL DEFAULT '',
  fascfa  DECIMAL(5,2)   NOT NULL DEFAULT 0,    -- invoice discount %
  fatoim  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  fatoiv  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  fatoft  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  fanprt  VARCHAR(24)    NOT NULL DEFAULT '',
  fadles  VARCHAR(10)    NOT NULL DEFAULT '',
  fanufa  INT            NOT NULL DEFAULT 0,
  fadafa  DATE           NULL     DEFAULT NULL,
  faxprg  VARCHAR(10)    NOT NULL DEFAULT '',
  PRIMARY KEY (faclfa, faprfa)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- ORDLIS: warping price lists per customer, list and article family
-- (dzfl20, '' = the customer's generic row): price olprNN for thread band
-- x (olfil1..5) and metre band y (olmtc1..5) is NN = x + 5*y.
-- ---------------------------------------------------------------------------
CREATE TABLE ORDLIS (
  olclie  CHAR(6)        NOT NULL DEFAULT '',
  oltlis  CHAR(3)        NOT NULL DEFAULT '',
  dzfl20  VARCHAR(20)    NOT NULL DEFAULT '',
  olmtc1  INT            NOT NULL DEFAULT 0,
  olmtc2  INT            NOT NULL DEFAULT 0,
  olmtc3  INT            NOT NULL DEFAULT 0,
  olmtc4  INT            NOT NULL DEFAULT 0,
  olmtc5  INT            NOT NULL DEFAULT 0,
  olfil1  INT            NOT NULL DEFAULT 0,
  olfil2  INT            NOT NULL DEFAULT 0,
  olfil3  INT            NOT NULL DEFAULT 0,
  olfil4  INT            NOT NULL DEFAULT 0,
  olfil5  INT            NOT NULL DEFAULT 0,
  olpr01  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr02  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr03  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr04  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr05  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr06  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr07  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr08  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr09  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr10  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr11  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr12  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr13  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr14  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr15  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr16  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr17  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr18  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr19  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr20  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr21  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr22  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr23  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr24  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  olpr25  DECIMAL(11,4)  NOT NULL DEFAULT 0,
  oltpag  CHAR(3)        NOT NULL DEFAULT '',
  oldaup  DATETIME       NULL     DEFAULT NULL, -- last update (now())
  PRIMARY KEY (olclie, oltlis, dzfl20)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ORDCOM: the note of a price list.  Exactly these three columns in this
-- order: Ordlis inserts with "values(?, ?, ?)" and no column list.
CREATE TABLE ORDCOM (
  occlie  CHAR(6)  NOT NULL DEFAULT '',
  octlis  CHAR(3)  NOT NULL DEFAULT '',
  ocnot1  TEXT     NOT NULL DEFAULT '',
  PRIMARY KEY (occlie, octlis)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- DISPOS: warp beams on hand per customer (Bolfat2 takes the metres and the
-- article from it); DISPOH: the dispositions of the beams (PrintBol prints
-- the yarn types).  Same columns.
-- ---------------------------------------------------------------------------
CREATE TABLE DISPOS (
  dpclie  CHAR(6)        NOT NULL DEFAULT '',
  dpsubb  INT            NOT NULL DEFAULT 0,
  dpdisp  BIGINT         NOT NULL DEFAULT 0,
  dpardi  VARCHAR(16)    NOT NULL DEFAULT '',
  dpmtsb  DECIMAL(12,2)  NOT NULL DEFAULT 0,
  dptip1  VARCHAR(30)    NOT NULL DEFAULT '',
  dptip2  VARCHAR(30)    NOT NULL DEFAULT '',
  PRIMARY KEY (dpclie, dpsubb, dpdisp)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE DISPOH LIKE DISPOS;

-- ===========================================================================
-- Starting data: the TABELLE rows the programs need.
-- ===========================================================================

-- Counters (first characters of tbdati, zero-padded; the programs add 1 and
-- write the new value back): delivery note number (PrintBol, 5 digits),
-- invoice number (PrintFat, 5 digits), e-invoice sending number (PrintFat,
-- 10 digits).
INSERT INTO TABELLE (tb3, tb6, tbdati) VALUES
  ('N££', 'NUBO',   '00000'),
  ('N££', 'NUFA',   '00000'),
  ('N££', 'XMLFAT', '0000000000');

-- The list of table types that Sqtabw shows first (tb3 = '...').
INSERT INTO TABELLE (tb3, tb6, tbdati) VALUES
  ('...', 'ASP', 'Aspetto dei beni'),
  ('...', 'CFR', 'Causali di riga'),
  ('...', 'CFT', 'Causali fattura'),
  ('...', 'COM', 'Composizioni'),
  ('...', 'CON', 'Confezioni'),
  ('...', 'IVA', 'Codici IVA'),
  ('...', 'LIS', 'Listini'),
  ('...', 'MEZ', 'Mezzi di trasporto'),
  ('...', 'PAG', 'Pagamenti'),
  ('...', 'PRT', 'Porto'),
  ('...', 'STA', 'Stagioni'),
  ('...', 'UNM', 'Unita'' di misura'),
  ('...', 'XAB', 'Causali del trasporto'),
  ('...', 'XTF', 'Causale fattura per causale trasporto');

-- Delivery note causals (Bolfat combo, PrintBol footer); VEN and LAV switch
-- PrintBol's columns.
INSERT INTO TABELLE (tb3, tb6, tbdati) VALUES
  ('XAB', 'LAV', 'Reso lavorazione c/terzi'),
  ('XAB', 'RES', 'Reso merce'),
  ('XAB', 'VEN', 'Vendita');

-- Invoice causal made from a delivery note causal (PrintBol, first 3
-- characters of tbdati); a causal without a row here (RES) makes no invoice.
INSERT INTO TABELLE (tb3, tb6, tbdati) VALUES
  ('XTF', 'LAV', 'LAV'),
  ('XTF', 'VEN', 'VEN');

-- Invoice causals (Fattes/Bolfat combos, PrintFat footer and XML Causale);
-- NDC is the credit note PrintFat and Bolfat test for.
INSERT INTO TABELLE (tb3, tb6, tbdati) VALUES
  ('CFT', 'LAV', 'Lavorazione per conto terzi'),
  ('CFT', 'NDC', 'Nota di credito'),
  ('CFT', 'VEN', 'Vendita');

-- VAT codes: the code is the rate; 50..59 are exempt with stamp duty,
-- 60..69 exempt without; for 50..69 tbdati is the legal reference PrintFat
-- prints (59 is what PrintBol uses for a customer with a declaration of
-- intent); BOLLO is the stamp duty amount (decimal comma allowed).
INSERT INTO TABELLE (tb3, tb6, tbdati) VALUES
  ('IVA', '4',     'Aliquota 4%'),
  ('IVA', '10',    'Aliquota 10%'),
  ('IVA', '22',    'Aliquota ordinaria 22%'),
  ('IVA', '59',    'Non imponibile art. 8 c.1 lett. c) DPR 633/72'),
  ('IVA', '61',    'Non soggetta art. 7-ter DPR 633/72'),
  ('IVA', 'BOLLO', '2,00');

-- Payments (PrintFat footer); <code>GG holds the days to the due date
-- ('000' = on the invoice date, otherwise end of month after days/30 months).
INSERT INTO TABELLE (tb3, tb6, tbdati) VALUES
  ('PAG', 'RIM',   'Rimessa diretta'),
  ('PAG', 'RIMGG', '000'),
  ('PAG', 'B30',   'Bonifico bancario 30 gg d.f.'),
  ('PAG', 'B30GG', '030'),
  ('PAG', 'R60',   'Ricevuta bancaria 60 gg d.f. f.m.'),
  ('PAG', 'R60GG', '060');

-- Appearance of goods and carriage terms (PrintBol footer).
INSERT INTO TABELLE (tb3, tb6, tbdati) VALUES
  ('ASP', 'ROT', 'Rotoli'),
  ('ASP', 'PAC', 'Pacchi'),
  ('PRT', 'FRA', 'Franco'),
  ('PRT', 'ASS', 'Assegnato');

-- Means of transport (Bolfat's delivery note header, picked with '?').
INSERT INTO TABELLE (tb3, tb6, tbdati) VALUES
  ('MEZ', 'AUT', 'Automezzo'),
  ('MEZ', 'COR', 'Corriere');

-- Row causals (Bolfat2 fills the row description from them; PrintFat prints
-- the article for codes below 700, 61x gives "Filato pura lana").
INSERT INTO TABELLE (tb3, tb6, tbdati) VALUES
  ('CFR', '100', 'Orditura'),
  ('CFR', '610', 'Filato pura lana'),
  ('CFR', '900', 'Spese di trasporto');

-- Units of measure (Bolfat2 defaults to 'N.'; Miner's metre view takes MT%).
INSERT INTO TABELLE (tb3, tb6, tbdati) VALUES
  ('UNM', 'KG', 'Chilogrammi'),
  ('UNM', 'MT', 'Metri'),
  ('UNM', 'N.', 'Numero');
