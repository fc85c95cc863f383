-- Sample back-office data for trying the router (and later the web part) by hand, on a database
-- made from 002_galrirex/src/main/resources/schema.sql. Dates are relative to CURDATE(), so the
-- menus and today's orders stay valid whenever it is loaded; load it again for a fresh day.
-- Chips for the terminal stand-in (stubs/terminal_standin.py):
--   0A1B2C3D Jan Novák: soup and schnitzel ordered today, so two issues at address 17 (type 1)
--   11223344 Marie Svobodová: today's meal already issued ("Již vydáno"); svíčková forbidden
--   strip card 1234ABCD Petr Dvořák: no chip yet (terminal 1053 at address 42 pairs one)
SET NAMES utf8mb4;

INSERT INTO tvydejny (Vydejna_Id, VydejnaTxt) VALUES (1, 'Hlavní jídelna'), (2, 'Výdejna Sever');

INSERT INTO tkategorie (Kategorie_Id, KategorieTxt, pocetdot) VALUES
  (1, 'Zaměstnanci', 1), (2, 'Cizí strávníci', 0);

INSERT INTO tstravnici (Stravnik_Id, Jmeno, Prijmeni, Kategorie_Id, StravnikVydejna_Id, PlatnostOd,
  PlatnostDo, StravnikGSM, `StravnikE-Mail`, KontrolovatKredit, MaxKredit, Cip, Karta) VALUES
  (1, 'Jan', 'Novák', 1, 1, '2024-01-01', NULL, '+420601111111', 'novak@example.com', 1, 0, '0A1B2C3D', NULL),
  (2, 'Marie', 'Svobodová', 1, 1, '2024-01-01', '0000-00-00', NULL, 'svobodova@example.com', 1, 0, '11223344', NULL),
  (3, 'Petr', 'Dvořák', 2, 1, '2024-01-01', CURDATE() + INTERVAL 1 YEAR, NULL, NULL, 0, 200, NULL, '1234ABCD');

INSERT INTO tstravnicistat (Stravnik_Id, StravnikLoginName, StravnikPassword) VALUES
  (1, 'novak', 'novak'), (2, 'svobodova', 'svobodova'), (3, 'dvorak', 'dvorak');

-- CisloChodu is the course (the terminal's segment); SymbolTerminalu's first character the number
-- of beeps on issue (a digit 1-5, or F for one).
INSERT INTO tchody (Chod_Id, ChodTxt, CisloChodu, SymbolTerminalu, TypChodu) VALUES
  (1, 'Polévka gulášová', 1, 'F', 1),
  (2, 'Svíčková, knedlík', 2, '1', 2),
  (3, 'Kuřecí řízek, kaše', 2, '2', 2),
  (4, 'Zeleninové rizoto', 2, '3', 2),
  (5, 'Palačinky', 3, '4', 3);

INSERT INTO tcenik (Kategorie_Id, Chod_Id, Cena1VcetneDPH, Cena2VcetneDPH, DotChod, PocetKusuDo, PlatnostCenyOd) VALUES
  (1, 1, 15, 25, 1, 1, '2024-01-01'), (1, 2, 45, 95, 1, 1, '2024-01-01'), (1, 3, 48, 98, 1, 1, '2024-01-01'),
  (1, 4, 40, 85, 1, 1, '2024-01-01'), (1, 5, 35, 70, 1, 1, '2024-01-01'),
  (2, 1, 20, 30, 1, 1, '2024-01-01'), (2, 2, 60, 110, 1, 1, '2024-01-01'), (2, 3, 62, 115, 1, 1, '2024-01-01'),
  (2, 4, 55, 100, 1, 1, '2024-01-01'), (2, 5, 45, 85, 1, 1, '2024-01-01');

-- Approved menus at place 1 for today and the next three days (up to 50 portions a meal).
INSERT INTO jidlo (Id_misto, Datum, cid, jidel_max, schvaleno) VALUES
  (1, CURDATE(), 1, 50, 1), (1, CURDATE(), 2, 50, 1), (1, CURDATE(), 3, 50, 1), (1, CURDATE(), 4, 50, 1), (1, CURDATE(), 5, 50, 1),
  (1, CURDATE() + INTERVAL 1 DAY, 1, 50, 1), (1, CURDATE() + INTERVAL 1 DAY, 2, 50, 1), (1, CURDATE() + INTERVAL 1 DAY, 3, 50, 1),
  (1, CURDATE() + INTERVAL 1 DAY, 4, 50, 1), (1, CURDATE() + INTERVAL 1 DAY, 5, 50, 1),
  (1, CURDATE() + INTERVAL 2 DAY, 1, 50, 1), (1, CURDATE() + INTERVAL 2 DAY, 2, 50, 1), (1, CURDATE() + INTERVAL 2 DAY, 3, 50, 1),
  (1, CURDATE() + INTERVAL 2 DAY, 4, 50, 1),
  (1, CURDATE() + INTERVAL 3 DAY, 1, 50, 1), (1, CURDATE() + INTERVAL 3 DAY, 3, 50, 1), (1, CURDATE() + INTERVAL 3 DAY, 4, 50, 1),
  (2, CURDATE(), 2, 20, 1), (2, CURDATE() + INTERVAL 1 DAY, 3, 20, 1), (2, CURDATE() + INTERVAL 2 DAY, 4, 20, 0);

INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, VydanoKusu, KusuC1, KusuC2,
  CasObj, DatumObj, ZdrojObj_Id, Platne) VALUES
  (1, 1, CURDATE(), 1, 1, 0, 1, 0, '10:00:00', CURDATE() - INTERVAL 2 DAY, 1, 1),
  (1, 1, CURDATE(), 3, 1, 0, 0, 1, '10:00:00', CURDATE() - INTERVAL 2 DAY, 1, 1),
  (1, 1, CURDATE() + INTERVAL 1 DAY, 2, 1, 0, 1, 0, '10:05:00', CURDATE() - INTERVAL 1 DAY, 1, 1),
  (2, 1, CURDATE(), 4, 1, 1, 1, 0, '09:30:00', CURDATE() - INTERVAL 3 DAY, 1, 1),
  (3, 1, CURDATE(), 2, 2, 0, 0, 2, '11:00:00', CURDATE() - INTERVAL 1 DAY, 1, 1);

INSERT INTO tzasji (Stravnik_Id, Chod_Id) VALUES (2, 2);

INSERT INTO tdruhplatby (DruhPlatby_Id, DruhPlatbyTxt, DruhPlatbyKonto) VALUES
  (1, 'Vklad v hotovosti', 1), (2, 'Převod z účtu', 1), (3, 'Stravenky', 0);

INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, ZpusobPlatby_Id, DruhPlatby_Id) VALUES
  (1, 500, CURDATE() - INTERVAL 10 DAY, 1, 1), (2, 300, CURDATE() - INTERVAL 10 DAY, 2, 2),
  (3, 250, CURDATE() - INTERVAL 5 DAY, 1, 1), (3, 100, CURDATE() - INTERVAL 5 DAY, 1, 3);

INSERT INTO rtr_setting (settingKey, settingValue, settingDescription) VALUES
  ('checkJidelnicek', '1', 'Objednávat jen jídla ze schváleného jídelníčku'),
  ('useWeekends', '1', 'Výdej a objednávky i o víkendu'),
  ('useDonation', '0', 'Dotované ceny (KusuC1/KusuC2)'),
  ('lastOrderAvailable', '1', 'Zobrazit datum poslední objednávky'),
  ('useValidity', '0', 'Rušit objednávky přes Platne = -1'),
  ('kreditAvailable', '1', 'Zobrazovat kredit, automaticky');

-- Order limits per meal (variant = Chod_Id) at place 1: order and cancel until 14:00 the day before.
INSERT INTO rtr_sablony (variant, id_misto, objednatdo, zrusitdo, daysObjednat, daysZrusit, platiOd, platiDo) VALUES
  (1, 1, '14:00:00', '14:00:00', 1, 1, CURDATE() - INTERVAL 1 MONTH, CURDATE() + INTERVAL 1 YEAR),
  (2, 1, '14:00:00', '14:00:00', 1, 1, CURDATE() - INTERVAL 1 MONTH, CURDATE() + INTERVAL 1 YEAR),
  (3, 1, '14:00:00', '14:00:00', 1, 1, CURDATE() - INTERVAL 1 MONTH, CURDATE() + INTERVAL 1 YEAR),
  (4, 1, '14:00:00', '10:00:00', 1, 1, CURDATE() - INTERVAL 1 MONTH, CURDATE() + INTERVAL 1 YEAR),
  (5, 1, '12:00:00', '12:00:00', 0, 0, CURDATE() - INTERVAL 1 MONTH, CURDATE() + INTERVAL 1 YEAR);

-- Instance 1: one terminal of each type, addresses 17-42 without gaps, all at place 1. Type 0 at
-- 30 only holds its slot (the router never calls address 30). Type 2 family: configuration is the
-- list of codes, Mode the index in force; type 4/41: configuration 1 = issued at once;
-- access types: Mode 0 = any valid diner, else that category only.
INSERT INTO rtr_terminals (ID, instanceNumber, Adress, Type, hasGraphicalDisplay, place_id, Mode, configuration) VALUES
  (1, 1, 17, 1, 1, 1, 0, NULL), (2, 1, 18, 11, 1, 1, 0, NULL), (3, 1, 19, 12, 1, 1, 0, NULL),
  (4, 1, 20, 13, 1, 1, 0, NULL), (5, 1, 21, 3, 1, 1, 0, NULL), (6, 1, 22, 31, 1, 1, 0, NULL),
  (7, 1, 23, 32, 1, 1, 0, NULL), (8, 1, 24, 311, 1, 1, 0, NULL), (9, 1, 25, 5, 1, 1, 0, NULL),
  (10, 1, 26, 6, 1, 1, 0, NULL), (11, 1, 27, 7, 1, 1, 0, NULL), (12, 1, 28, 4, 1, 1, 0, '1'),
  (13, 1, 29, 41, 1, 1, 0, '0'), (14, 1, 30, 0, 0, 1, 0, NULL),
  (15, 1, 31, 2, 1, 1, 2, 'S,Sd,O,So,V'), (16, 1, 32, 21, 1, 1, 0, 'V,S'),
  (17, 1, 33, 22, 1, 1, 1, 'S,O'), (18, 1, 34, 23, 1, 1, 0, 'Sd,S'),
  (19, 1, 35, 24, 1, 1, 1, 'O,So'), (20, 1, 36, 25, 1, 1, 4, 'S,Sd,O,So,V'),
  (21, 1, 37, 100, 1, 1, 0, NULL), (22, 1, 38, 1024, 1, 1, 0, NULL), (23, 1, 39, 1050, 1, 1, 0, NULL),
  (24, 1, 40, 1051, 1, 1, 1, NULL), (25, 1, 41, 1052, 1, 1, 2, NULL), (26, 1, 42, 1053, 1, 1, 0, NULL);

-- Buttons 1-3 of the button terminals (rtr_terminals.ID): the three main courses.
INSERT INTO rtr_buttons (terminal_id, button, meal_id) VALUES
  (9, 1, 2), (9, 2, 3), (9, 3, 4), (10, 1, 2), (10, 2, 3), (10, 3, 4), (11, 1, 2), (11, 2, 3), (11, 3, 4),
  (12, 1, 2), (12, 2, 3), (12, 3, 5), (13, 1, 2), (13, 2, 3), (13, 3, 5),
  (15, 1, 2), (15, 2, 3), (15, 3, 4), (16, 1, 2), (16, 2, 3), (16, 3, 4), (17, 1, 2), (17, 2, 3), (17, 3, 4),
  (18, 1, 2), (18, 2, 3), (18, 3, 4), (19, 1, 2), (19, 2, 3), (19, 3, 4), (20, 1, 2), (20, 2, 3), (20, 3, 4);

INSERT INTO verze (ur) VALUES ('');
