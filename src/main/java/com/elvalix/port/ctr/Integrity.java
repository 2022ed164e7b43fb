/*
 * Hashes the credit strings and the app's signing certificates with SHA-256 and compares them with
 * embedded hex values, and builds the text shown when they differ. problem checks the credit
 * first, then the signatures, returning null or a short reason; message wraps that reason with the
 * credit and channel.
 */
package com.elvalix.port.ctr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Checks that this app is the original, not a copy
 * with the credits or the signature replaced.
 */
final class Integrity {

    static final String AUTHOR = "Autor do Port";
    static final String CHANNEL = "youtube.com/@AutorDoPort";
    static final String CREDIT = "PORT FEITO POR AUTOR DO PORT";

    // Fingerprint of the credit as it should be.
    private static final String CREDIT_SHA_EXPECTED =
            "3a93ee83ad6686bc6dbee2c60562c710f6dee79b48912afaa2684f0652856f97";
    /**
     * Computed once at class load from the three constants joined by "|"; if hashing fails sha
     * returns an empty string, which never equals the expected value, so problem reports the
     * credit as changed.
     */
    private static final String CREDIT_SHA = sha(CREDIT + "|" + AUTHOR + "|" + CHANNEL);

    // SHA-256 of the expected signing certificate.
    private static final String CERT =
            "9468311c6392aef86ceee97b1dada1b8c03798e398bc3a8442453f0581c781bd";

    private static String sha(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Each byte becomes two lowercase hex digits, and masking with 0xff keeps negative bytes
        // from sign-extending, so a 32-byte digest gives the same 64-character form as the
        // constants.
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /** null if the app is trustworthy, otherwise a sentence saying what is wrong. */
    static String problem(Context context) {
        if (!CREDIT_SHA.equals(CREDIT_SHA_EXPECTED)) return "o nome do autor foi alterado";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = pi.signatures;
            if (signatures == null || signatures.length == 0) return "o app não tem assinatura";
            // A match with any listed certificate passes, so an app with several signatures needs
            // only one of them to match.
            for (Signature s : signatures) {
                if (CERT.equals(hex(
                        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())))) {
                    return null;
                }
            }
            return "o app foi assinado por outra pessoa";
        } catch (Exception e) {
            // Covers failures such as the package lookup or digest throwing.
            return "não foi possível conferir a assinatura";
        }
    }

    static String message(String problem) {
        return "Esta cópia do app foi modificada (" + problem + ").\n\n"
                + "O port do Crash Team Racing Nitro-Fueled para Android foi feito por "
                + AUTHOR + ". Baixe a versão original no canal " + CHANNEL + ".";
    }
}
