-- Schema of the canteen database shared by the router (002_galrirex) and the web part (001_icant).
-- Column names keep "tobjednavky NATURAL JOIN tstravnici NATURAL JOIN tkategorie" joined on
-- Stravnik_Id and Kategorie_Id alone.

CREATE TABLE tvydejny (
  Vydejna_Id INT NOT NULL PRIMARY KEY,
  VydejnaTxt VARCHAR(100)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tkategorie (
  Kategorie_Id INT NOT NULL PRIMARY KEY,
  KategorieTxt VARCHAR(100),
  pocetdot INT NOT NULL DEFAULT 1,
  velikostPorce INT DEFAULT 0,
  VlastnostChodu INT NOT NULL DEFAULT 0,
  SpecialniPravidlo INT NOT NULL DEFAULT 0,
  JednoJidlo TINYINT NOT NULL DEFAULT 0,
  Hromadny TINYINT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tstravnici (
  Stravnik_Id INT NOT NULL PRIMARY KEY,
  Jmeno VARCHAR(50),
  Prijmeni VARCHAR(50),
  Kategorie_Id INT NOT NULL,
  StravnikVydejna_Id INT NOT NULL,
  PlatnostOd DATE NOT NULL,
  PlatnostDo DATE NULL,
  StravnikGSM VARCHAR(30),
  `StravnikE-Mail` VARCHAR(100),
  KontrolovatKredit TINYINT NOT NULL DEFAULT 1,
  MaxKredit DECIMAL(10,2) NOT NULL DEFAULT 0,
  Cip VARCHAR(40),
  Karta VARCHAR(40)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tstravnicistat (
  Stravnik_Id INT NOT NULL PRIMARY KEY,
  StravnikLoginName VARCHAR(50) NOT NULL,
  StravnikPassword VARCHAR(50) NOT NULL,
  zmenenyUdaje TINYINT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tchody (
  Chod_Id INT NOT NULL PRIMARY KEY,
  ChodTxt VARCHAR(100),
  CisloChodu TINYINT NOT NULL DEFAULT 0,
  SymbolTerminalu VARCHAR(10),
  SkupChodu_Id INT,
  TypChodu INT NOT NULL DEFAULT 0,
  ZobrazitChod TINYINT NOT NULL DEFAULT 1
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE jidlo (
  Jidlo_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Id_misto INT NOT NULL,
  Datum DATE NOT NULL,
  cid INT NOT NULL,
  jidel_max INT NOT NULL DEFAULT 0,
  schvaleno TINYINT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tcenik (
  Cenik_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Kategorie_Id INT NOT NULL,
  Chod_Id INT NOT NULL,
  Cena1VcetneDPH DECIMAL(10,2) NOT NULL DEFAULT 0,
  Cena2VcetneDPH DECIMAL(10,2) NOT NULL DEFAULT 0,
  DotChod TINYINT NOT NULL DEFAULT 0,
  PocetKusuDo INT NOT NULL DEFAULT 1,
  PlatnostCenyOd DATE NOT NULL,
  PlatnostCenyDo DATE NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tobjednavky (
  Objednavka_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Stravnik_Id INT NOT NULL,
  Jidelna_Id INT NOT NULL DEFAULT 0,
  Vydejna_Id INT NOT NULL,
  Datum DATE NOT NULL,
  Chod_Id INT NOT NULL,
  Kusu INT NOT NULL DEFAULT 0,
  VydanoKusu INT NOT NULL DEFAULT 0,
  KusuC1 INT NOT NULL DEFAULT 0,
  KusuC2 INT NOT NULL DEFAULT 0,
  CasObj TIME,
  DatumObj DATE,
  ZdrojObj_Id INT NOT NULL DEFAULT 0,
  Platne TINYINT NOT NULL DEFAULT 1,
  VlastChodu_Id INT NOT NULL DEFAULT 0,
  Burza TINYINT NOT NULL DEFAULT 0,
  BurzaDatumCas DATETIME NULL,
  UNIQUE KEY objednavka (Stravnik_Id, Vydejna_Id, Datum, Chod_Id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tzasji (
  Stravnik_Id INT NOT NULL,
  Chod_Id INT NOT NULL,
  PRIMARY KEY (Stravnik_Id, Chod_Id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tdruhplatby (
  DruhPlatby_Id INT NOT NULL PRIMARY KEY,
  DruhPlatbyTxt VARCHAR(50),
  DruhPlatbyKonto INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tplatby (
  Platba_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Stravnik_Id INT NOT NULL,
  Castka DECIMAL(10,2) NOT NULL,
  DatumPlatby DATE NOT NULL,
  ZpusobPlatby_Id INT NOT NULL DEFAULT 0,
  DruhPlatby_Id INT NOT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tuzaverka (
  Uzaverka_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Stravnik_Id INT NOT NULL,
  DatumUzaverky DATE NOT NULL,
  ZustatekKontaUz DECIMAL(10,2) NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE rtr_sablony (
  Sablona_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  variant INT NOT NULL,
  id_misto INT NOT NULL,
  id_kategorie INT NULL,
  objednatdo TIME NOT NULL,
  zrusitdo TIME NOT NULL,
  daysObjednat INT NOT NULL DEFAULT 1,
  daysZrusit INT NOT NULL DEFAULT 1,
  absoluteLimitObjednat TINYINT NOT NULL DEFAULT 0,
  absoluteLimitZrusit TINYINT NOT NULL DEFAULT 0,
  platiOd DATE NOT NULL,
  platiDo DATE NOT NULL,
  Priority INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE rtr_terminals (
  ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  instanceNumber INT NOT NULL,
  Adress INT NOT NULL,
  Type INT NOT NULL,
  hasGraphicalDisplay TINYINT NOT NULL DEFAULT 1,
  place_id INT NOT NULL DEFAULT 0,
  Mode INT NOT NULL DEFAULT 0,
  configuration VARCHAR(100) NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE rtr_buttons (
  terminal_id INT NOT NULL,
  button INT NOT NULL,
  meal_id INT NOT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE rtr_setting (
  settingKey VARCHAR(50) NOT NULL PRIMARY KEY,
  settingValue VARCHAR(50),
  settingDescription VARCHAR(1000)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE rtr_dochazka (
  Dochazka_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Stravnik_Id INT NOT NULL,
  terminal_id INT NOT NULL,
  Cas DATETIME NOT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE verze (
  ur VARCHAR(20)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE pavpoctyobj (
  oscis INT NOT NULL,
  dto DATE,
  dts DATE,
  dtv DATE,
  dtds DATE,
  dtsv DATE
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE tstatistiky (
  Statistika_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Typ INT NOT NULL,
  DatumCas DATETIME NOT NULL
) DEFAULT CHARSET=utf8mb4;
