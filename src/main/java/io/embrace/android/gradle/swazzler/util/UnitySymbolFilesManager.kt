package io.embrace.android.gradle.swazzler.util

private const val BUFFER_SIZE = 2048
private const val UNITY_SYMBOLS_NAME = "symbols"
private const val UNITY_SYMBOLS_SUFFIX_NAME = ".zip"
/**
 * Unity 2019 symbol files end in ".sym.so", while 2018 IL2CPP ones end in plain ".sym".
 */
private const val UNITY_SYMBOL_EXTENSION_2019 = ".sym.so"
private const val UNITY_SYMBOL_IL2CPP_EXTENSION_2018 = ".sym"
private const val UNITY_SYMBOLS_DEFAULT_DIR_NAME = "StagingArea"
private const val UNITY_LIBRARY_DEFAULT_DIR_NAME = "unityLibrary"
