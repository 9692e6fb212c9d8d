CREATE DATABASE IF NOT EXISTS udp_server;
CREATE USER IF NOT EXISTS 'udp_server'@'localhost' IDENTIFIED BY 'udp_server';
GRANT ALL PRIVILEGES ON udp_server.* TO 'udp_server'@'localhost';

USE udp_server;
CREATE TABLE IF NOT EXISTS Heart_Beat (
    code VARCHAR(64) PRIMARY KEY,
    IP   VARCHAR(16) NOT NULL,
    TIME DATETIME    NOT NULL
);
