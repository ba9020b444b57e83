package com.prilavia.zipyandroid.constants;

/**
 * Supplies the built-in configuration, including the collector and service endpoints and the
 * default lists of scrubbed body keys and sanitized header names.
 */
public class DefaultConfig {
    public static Configs getDefaultConfig() {
        // The argument order must match the Configs and Data constructors exactly, since most
        // entries are bare booleans and ints with nothing checking which field each one lands in.
        return new Configs(
                true,
                "Data retrieved successfully",
                new Data(
                        false,
                        "",
                        -1,
                        "https://mobilecollector.zipy.ai",
                        true,
                        false,
                        false,
                        false,
                        0,
                        "",
                        0,
                        false,
                        15,
                        0,
                        false,
                        5,
                        false,
                        false,
                        false,
                        false,
                        false,
                        5000,
                        15000,
                        false,
                        false,
                        1000000,
                        1000000,
                        "https://mobileservice.zipy.ai",
                        true,
                        "password,secret,passwd,api_key,apikey,access_token,auth,credentials,mysql_pwd,stripetoken,cardnumber",
                        3,
                        "authorization,auth,auth-token",
                        2000,
                        3
                )
        );
    }
}
