/*
 * Stand-in for the app's own 'native-lib', which is not in the repo: the string that
 * MainActivity.stringFromJNI returns.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_garnovo_idso1070_controllers_MainActivity_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "Hello from C");
}
