-- Schema for the words that SecurityFilter and DigestFilter fetch with
-- {call securityfx$word_get(?,?,?,?)}: user code, profile number, terminal name, OUT word.

CREATE TABLE IF NOT EXISTS securityfx$word (
  user_code VARCHAR(64) NOT NULL,
  prof_code INT NOT NULL,
  word VARCHAR(255) NOT NULL,
  PRIMARY KEY (user_code, prof_code)
);

DELIMITER //
CREATE PROCEDURE IF NOT EXISTS securityfx$word_get(IN p_user_code VARCHAR(64), IN p_prof_code INT,
    IN p_term_name VARCHAR(64), OUT p_word VARCHAR(255))
BEGIN
  SET p_word = (SELECT word FROM securityfx$word WHERE user_code = p_user_code AND prof_code = p_prof_code);
END//
DELIMITER ;
