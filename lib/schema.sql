-- Schema of the cfengine database: ratings, engine bookkeeping, the console
-- client's tables and the item content of torlaren. Load it into the database
-- of lib/CFServer.properties:
--   mysql -u root -e "CREATE DATABASE IF NOT EXISTS cfengine"
--   mysql -u root cfengine < lib/schema.sql

-- Ratings: four columns, as RatingDatabaseCreator inserts the four tokens of a u.data line
CREATE TABLE IF NOT EXISTS rating_table (
  UserID INT NOT NULL,
  ItemID INT NOT NULL,
  Rating FLOAT NOT NULL,
  Timestamp INT NULL,
  PRIMARY KEY (UserID, ItemID)
);

CREATE TABLE IF NOT EXISTS item_type_table (
  ItemID INT NOT NULL,
  TypeID INT NOT NULL,
  PRIMARY KEY (ItemID, TypeID)
);

-- Last assigned user and item ids
CREATE TABLE IF NOT EXISTS id_table (
  IdName VARCHAR(32) NOT NULL PRIMARY KEY,
  LastID INT NOT NULL
);
INSERT IGNORE INTO id_table VALUES ('UserID', 0), ('ItemID', 0);

-- Sampling order of the users (CalcUserInfo)
CREATE TABLE IF NOT EXISTS user_info (
  InfoUserID INT NOT NULL PRIMARY KEY,
  NumRatings INT,
  SamplingValue FLOAT
);

-- Console client
CREATE TABLE IF NOT EXISTS USER_TABLE (
  UserID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  UserName VARCHAR(64) UNIQUE
);
CREATE TABLE IF NOT EXISTS ITEM_TABLE (
  ItemID INT NOT NULL PRIMARY KEY,
  ItemName VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS TYPE_TABLE (
  TypeID INT NOT NULL PRIMARY KEY,
  TypeName VARCHAR(64)
);

-- Item content (torlaren)
CREATE TABLE IF NOT EXISTS t_movie (
  id INT NOT NULL PRIMARY KEY,
  title VARCHAR(255),
  runtime INT,
  year INT
);
CREATE TABLE IF NOT EXISTS t_cast (id INT NOT NULL PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS r_cast_movie (id_cast INT NOT NULL, id_movie INT NOT NULL, PRIMARY KEY (id_cast, id_movie));
CREATE TABLE IF NOT EXISTS t_certification (id INT NOT NULL PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS r_certification_movie (id_certification INT NOT NULL, id_movie INT NOT NULL, PRIMARY KEY (id_certification, id_movie));
CREATE TABLE IF NOT EXISTS t_color (id INT NOT NULL PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS r_color_movie (id_color INT NOT NULL, id_movie INT NOT NULL, PRIMARY KEY (id_color, id_movie));
CREATE TABLE IF NOT EXISTS t_country (id INT NOT NULL PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS r_country_movie (id_country INT NOT NULL, id_movie INT NOT NULL, PRIMARY KEY (id_country, id_movie));
CREATE TABLE IF NOT EXISTS t_director (id INT NOT NULL PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS r_director_movie (id_director INT NOT NULL, id_movie INT NOT NULL, PRIMARY KEY (id_director, id_movie));
CREATE TABLE IF NOT EXISTS t_genre (id INT NOT NULL PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS r_genre_movie (id_genre INT NOT NULL, id_movie INT NOT NULL, PRIMARY KEY (id_genre, id_movie));
CREATE TABLE IF NOT EXISTS t_language (id INT NOT NULL PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS r_language_movie (id_language INT NOT NULL, id_movie INT NOT NULL, PRIMARY KEY (id_language, id_movie));
CREATE TABLE IF NOT EXISTS t_sound (id INT NOT NULL PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS r_sound_movie (id_sound INT NOT NULL, id_movie INT NOT NULL, PRIMARY KEY (id_sound, id_movie));
CREATE TABLE IF NOT EXISTS t_writer (id INT NOT NULL PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS r_writer_movie (id_writer INT NOT NULL, id_movie INT NOT NULL, PRIMARY KEY (id_writer, id_movie));
