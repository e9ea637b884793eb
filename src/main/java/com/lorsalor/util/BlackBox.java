package com.lorsalor.util;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Conceals the API calls necessary to load encrypted API
 */
public final class BlackBox {

    private static Context mContext;

    /**
     * Declared in the library loaded by the static block below.
     */
    private native static void native_init();

    private native String get_string();

    /**
     * Loads {@code clsName} from the DEX data in {@code dexInputStream} through native code.
     *
     * @param dexInputStream
     *           the DEX file to load
     * @param dexLength
     *           the length of the DEX file, in bytes
     * @param context
     *           the application context
     * @param clsName
     *           the API name
     * @return the loaded API
     */
    public static Class<?> load(final InputStream dexInputStream, final int dexLength, final Context context,
            final String clsName) {
        // Kept statically because the instance helpers called from JNI read the cache directory
        // from it.
        BlackBox.mContext = context;
        // dexLength widens from int to the long the native method takes.
        return (Class<?>) native_load(dexInputStream, dexLength, BlackBox.mContext, clsName);
    }

    private native static Object native_load(final InputStream dexInputStream, final long dexLength,
            final Context context, final String clsName);

    // *****************************************************
    //
    // Helpers for the native code: the following methods
    // work as delegates/wrappers called from JNI
    //
    // *****************************************************

    private File getCacheDir() {
        return mContext.getCacheDir();
    }

    private Cipher getInstance() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // The transformation name comes from native code through get_string.
        return Cipher.getInstance(get_string());
    }

    private File newFile(final File durl, final String fileName) {
        // Keeps only the last path segment of fileName, so the result sits directly in durl:
        // "a/b.dex" gives durl/b.dex.
        return new File(durl, new File(fileName).getName());
    }

    private File createTempFile(final String prefix, final String suffix, final File directory) throws IOException {
        return File.createTempFile(prefix, suffix, directory);
    }

    private Object newInstance(final DexFile mDexFile, final Constructor<?> ctor) throws IllegalAccessException,
            InstantiationException, InvocationTargetException {
        return ctor.newInstance(mDexFile);
    }

    static {
        // The library must load before native_init or any other native method runs. If it is
        // missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("black_box_jni");
        BlackBox.native_init();
    }

}
