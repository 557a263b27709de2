-- The CRA database: the certificate revocation lists known, the certificates they revoke (a NULL
-- serial number revokes the whole CA) and the intermediate CA certificates by URL (Base64 DER).
DROP TABLE IF EXISTS revoked;
DROP TABLE IF EXISTS crl;
DROP TABLE IF EXISTS caintermediate;
CREATE TABLE crl (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    url VARCHAR(512) NOT NULL,
    lastmodified BIGINT NOT NULL,
    nextupdate BIGINT NOT NULL
);
CREATE TABLE revoked (
    crlid BIGINT NOT NULL,
    serialnumber VARCHAR(64),
    FOREIGN KEY (crlid) REFERENCES crl (id)
);
CREATE TABLE caintermediate (
    url VARCHAR(512) NOT NULL,
    certificate TEXT,
    lastmodified BIGINT
);
