-- Base des favoris embarquée dans l'application (src/main/res/raw/favoris.sqlite), vide.
-- Générée par : sqlite3 src/main/res/raw/favoris.sqlite < build/favoris.sql
-- L'ordre des colonnes compte : FavoriCTS et FavoriCTBR font des INSERT et des lectures par position.
PRAGMA user_version = 30;
CREATE TABLE favoris_cts(stop_code INTEGER, stop_name TEXT, poids INTEGER, check_bus TEXT, check_tram TEXT);
CREATE TABLE favoris_ctbr(ligne TEXT, stop_code TEXT, stop_name TEXT, poids INTEGER);
