-- Stand-in for the journal application's database, which this project does not make: creates the
-- settings table that the installer reads, holding version 2.0. Run with ij, the database URL
-- given as ij.database (see README).
CREATE TABLE TBL_JOURNAL_SETTINGS (SETTINGS_ID INT PRIMARY KEY, JOURNAL_VERSION DOUBLE);
EXECUTE 'INSERT INTO TBL_JOURNAL_SETTINGS (SETTINGS_ID, JOURNAL_VERSION) VALUES (?, ?)' USING 'VALUES (1, 2.0)';
