/*
 * Callback pair that RequestTask invokes before a request starts and with its response body.
 */
package com.example.sonpham.devteamuserlibrary.listener;

public interface RequestListener {
    void onStart();

    void onResult(String response);
}
