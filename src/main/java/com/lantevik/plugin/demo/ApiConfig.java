/*
 * Holds the two base URLs that HttpClient puts before request paths, so both must be set before
 * any post.
 */
package com.lantevik.plugin.demo;

public class ApiConfig {

    public static String listHost;

    public static String defaultHost;
    
}
