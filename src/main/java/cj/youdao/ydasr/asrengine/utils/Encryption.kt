/*
 * Hashing and encoding extensions: MD5 and SHA-256 give lowercase hex, HmacSHA1 gives unwrapped
 * Base64, and desEncode runs DES-CBC, then Base64, then URL-encoding. packageSignature applies the
 * ByteArray md5 to the app's first signing certificate.
 */
package cj.youdao.ydasr.asrengine.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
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
    // Kotlin's toByteArray uses UTF-8, and each digest byte becomes two hex digits, giving 32
    // characters.
    val bytes = MessageDigest.getInstance("MD5").digest(toByteArray())
    return bytes.joinToString("") {
        "%02x".format(it)
    }
}

fun ByteArray.md5(): String {
    val bytes = MessageDigest.getInstance("MD5").digest(this)
    return bytes.joinToString("") {
        "%02x".format(it)
    }
}

fun String.HmacSHA1(key: String): String {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA1"))
    return mac.doFinal(toByteArray()).base64Encode()
}

fun String.sha256(): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(toByteArray())

    return bytes.joinToString("") { "%02x".format(it) }
}

@Suppress("SpellCheckingInspection")
fun String.desEncode(key: String): String {
    // DESKeySpec reads the first 8 key bytes and throws if the key has fewer.
    val keySpec = DESKeySpec(key.toByteArray())
    val secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec)
    val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
    // The IV is those same 8 key bytes, so equal input and key give equal output.
    val iv = IvParameterSpec(key.toByteArray(), 0, 8)
    cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv)
    // URL-encoding after Base64 turns +, / and = into percent escapes.
    return cipher.doFinal(toByteArray()).base64Encode().utf8UrlEncode()
}

fun String.utf8UrlEncode(): String {
    return URLEncoder.encode(this, "UTF-8")
}

fun ByteArray.base64Encode(): String {
    return Base64.encodeToString(this, Base64.NO_WRAP)
}

@SuppressLint("PackageManagerGetSignatures")
fun Context.packageSignature(): String {
    val packageInfo: PackageInfo =
        packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
    // MD5 of the first signing certificate
    packageInfo.signatures!!.takeIf { it.isNotEmpty() }?.let {
        return it[0].toByteArray().md5()
    }
    // Reached for an empty signatures array; a null one throws at the !! instead.
    return ""
}
