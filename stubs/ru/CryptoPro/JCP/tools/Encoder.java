/*
 * Stand-in for the Encoder class of CryptoPro JCP, which can't be had here. SignApplet only calls
 * new Encoder() and encode(byte[]), whose result it documents as Base64 text; this class gives that.
 */
package ru.CryptoPro.JCP.tools;

import java.util.Base64;

public class Encoder {

    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
