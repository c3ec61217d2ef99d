-- The example's users, added when missing; each has the password "secret".
--   alice can log in; bob's account ended (ACTIVE_UNTIL has passed);
--   carol has failed three times in a row: one more failure locks her account.
MERGE INTO USERS U
USING (VALUES ('alice', 'secret', CAST(NULL AS DATE), 0),
              ('bob', 'secret', DATE '2020-12-31', 0),
              ('carol', 'secret', NULL, 3)) S (USERNAME, PASSWORD, ACTIVE_UNTIL, FAILED_LOGIN_COUNT)
ON U.USERNAME = S.USERNAME
WHEN NOT MATCHED THEN INSERT (USERNAME, PASSWORD, ACTIVE_UNTIL, FAILED_LOGIN_COUNT)
  VALUES (S.USERNAME, S.PASSWORD, S.ACTIVE_UNTIL, S.FAILED_LOGIN_COUNT);

-- The application's persons that the SIAM stand-in handler looks up by PRS_INIT; PRS_SSO gets
-- the SSO configuration name at each SSO login. 123456782 is known.
CREATE TABLE IF NOT EXISTS PRS_PERSOON (
  PRS_INIT VARCHAR(100) PRIMARY KEY,
  PRS_SSO VARCHAR(100)
);
MERGE INTO PRS_PERSOON P USING (VALUES ('123456782')) S (PRS_INIT) ON P.PRS_INIT = S.PRS_INIT
WHEN NOT MATCHED THEN INSERT (PRS_INIT) VALUES (S.PRS_INIT);
