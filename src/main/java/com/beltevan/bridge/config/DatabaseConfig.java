package com.beltevan.bridge.config;

/**
 * The MariaDB connection settings and the names of the two tables the service uses.
 */
public class DatabaseConfig {

    private String host;
    private int port;
    private String name;
    private String user;
    private String password;
    private String claimRequestTable;
    private String rewardTable;

    public String jdbcUrl() {
        return "jdbc:mariadb://" + host + ":" + port + "/" + name;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getClaimRequestTable() {
        return claimRequestTable;
    }

    public String getRewardTable() {
        return rewardTable;
    }
}
