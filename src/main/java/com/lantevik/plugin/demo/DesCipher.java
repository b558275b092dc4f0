/*
 * Encrypts strings with DES under a key string given at construction. The text is encoded to
 * bytes, encrypted, passed through ByteCodec.encode, and returned as a String built from those
 * bytes. The no-argument constructor uses a fixed built-in key. A new SecretKey and Cipher are
 * built on every call, so an instance holds no state beyond the key string.
 */
package com.lantevik.plugin.demo;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
    private String key;
    
    public DesCipher() {
        key = "DES_KEY_PLACEHOLDER";
    }
    
    public DesCipher(String key) {
        this.key = key;
    }
    
    /**
     * Returns the encoded bytes of a freshly generated random DES key, and its output does not
     * depend on the key field.
     */
    private byte[] generateDesKey() {
        SecureRandom random = new SecureRandom();
        KeyGenerator generator = null;  
        try {
            generator = KeyGenerator.getInstance("DES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }  
        
        generator.init(random);
        SecretKey key = generator.generateKey();
        return key.getEncoded();
    }
    
    /**
     * Derives a DES key from the key field and encrypts the whole input in one doFinal call. Each
     * checked exception along the way is printed rather than thrown.
     */
    private byte[] encryptBytes(byte[] data) {  
        byte[] byEncode = null;
        generateDesKey();
         
        // 为我们选择的DES算法生成一个KEY 
        SecureRandom sr = new SecureRandom();
        
        // 生成一个可信任的随机数源  
        DESKeySpec dks = null;
        try {
            // DESKeySpec uses only the first 8 bytes of the key string's default-charset bytes.
            // Keys that share those 8 bytes give the same cipher key, and a key shorter than 8
            // bytes is rejected here.
            dks = new DESKeySpec(key.getBytes());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        
        // 从原始密钥数据创建DESKeySpec对象
        SecretKeyFactory keyFactory = null;
        try {
            keyFactory = SecretKeyFactory.getInstance("DES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        // 创建一个密匙工厂，然后用它把DESKeySpec转换成  
        SecretKey key = null;
        try {
            key = keyFactory.generateSecret(dks);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        
        // 一个SecretKey对象  
        Cipher cipher = null;
        
        try {
            // A bare algorithm name leaves the mode and padding to the security provider's
            // default.
            cipher = Cipher.getInstance("DES");
            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, sr);  
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        
        // 用密匙初始化Cipher对象  
        try {
            byEncode = cipher.doFinal(data);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        
        // 现在，获取数据并加密 
        return byEncode;
    }
    
    public String encrypt(String str) throws UnsupportedEncodingException {
        return encrypt(str, "UTF-8");
    }
    
    /**
     * For example, encrypt("hi") encrypts two UTF-8 bytes and turns the ByteCodec output into a
     * String using the platform default charset. An unknown encoding name throws before any
     * encryption takes place.
     */
    public String encrypt(String str, String encoding) throws UnsupportedEncodingException {
        byte[] data = str.getBytes(encoding);
        byte[] encryptedData = encryptBytes(data);
        byte[] encodedData = ByteCodec.encode(encryptedData);
        return new String(encodedData);
    }
}
