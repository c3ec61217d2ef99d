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
