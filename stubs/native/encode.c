/*
 * Stand-in for the native library libencode.so (melot), which the app loads with
 * System.loadLibrary("encode") in LibraryInit. The digest it provided is done in Java by the
 * stand-in com.melot.engine.utils.EncodeString, so this library only has to load.
 * Written without <jni.h> so that it builds without JDK headers: 0x00010006 is JNI_VERSION_1_6.
 */
int JNI_OnLoad(void *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return 0x00010006;
}
