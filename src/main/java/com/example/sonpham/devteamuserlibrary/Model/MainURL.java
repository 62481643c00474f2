/*
 * Holds one shared base address as a public constant for other code.
 */
package com.example.sonpham.devteamuserlibrary.Model;

public class MainURL {
    public static final String URL = "https://app-data.example/";
}
