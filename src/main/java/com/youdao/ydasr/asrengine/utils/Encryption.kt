/*
 * Hashes, signs and encrypts strings for request parameters: digests come out as lowercase hex,
 * the HMAC as Base64, and DES output as Base64 then URL-encoded text; the signature helper reuses
 * the byte-array MD5.
 */
package com.youdao.ydasr.asrengine.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.net.URLEncoder
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

fun String.md5(): String {
    val messageDigest =  MessageDigest.getInstance("MD5")
    // Each digest byte becomes two lowercase hex digits, so MD5 gives 32 characters.
    return messageDigest.digest(this.toByteArray()).joinToString(""){"%02x".format(it) }
}

fun ByteArray.md5(): String {
    val messageDigest =  MessageDigest.getInstance("MD5")
    return messageDigest.digest(this).joinToString(""){"%02x".format(it) }
}

fun String.HmacSHA1(key: String): String {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
    // The raw 20-byte HMAC is returned as Base64 without line breaks.
    return mac.doFinal(this.toByteArray()).base64Encode()
}

fun String.sha256(): String {
    val messageDigest =  MessageDigest.getInstance("SHA-256")
    return messageDigest.digest(this.toByteArray()).joinToString(""){"%02x".format(it) }
}

fun String.desEncode(key: String): String {
    // DESKeySpec reads only the first 8 key bytes and throws if the key is shorter; the IV below
    // reuses those same 8 bytes.
    val desKeySpec = DESKeySpec(key.toByteArray())
    val keyFactory = SecretKeyFactory.getInstance("DES")
    val secretKey = keyFactory.generateSecret(desKeySpec)
    val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
    val iv = IvParameterSpec(key.toByteArray(), 0, 8)
    cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv)
    // The ciphertext is Base64-encoded, then percent-encoded so it can sit in a URL query.
    return cipher.doFinal(this.toByteArray()).base64Encode().utf8UrlEncode()
}

fun String.utf8UrlEncode():String{
    return URLEncoder.encode(this,"UTF-8")
}

fun ByteArray.base64Encode(): String{
    return Base64.encodeToString(this, Base64.NO_WRAP)
}

fun Context.packageSignature(): String {
    val packageInfo = packageManager.getPackageInfo(
        packageName,
        PackageManager.GET_SIGNATURES
    )
    // An empty signature array yields an empty string instead of a hash.
    return packageInfo.signatures.takeIf { it.isNotEmpty() }?.run{
        first().toByteArray().md5()
    }.orEmpty()
}
