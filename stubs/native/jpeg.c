/*
 * Stand-in for the outside native library libNative_libJpeg.so that the project's FileEdit loads
 * (the PDF half, libNative_libPDFEdit.so, is pdfedit.c, built on libqpdf). It is left empty on
 * purpose: FileEdit's JPEG natives, jpegRotate and jpegSetCreator, are reached only from
 * FileEdit.rotateJpeg and applyJpegCreator, which nothing in the tree calls. The library only has
 * to exist so that System.loadLibrary("Native_libJpeg") succeeds; JNI resolves natives when they
 * are first called.
 */
#include <jni.h>
