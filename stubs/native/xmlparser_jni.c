/*
 * Stand-in for the native ISO-XML task data parser library XmlParser_jni, which
 * de.garbenor.farmpilot.app.parser.isoxml.DatabaseParserJni loads with
 * System.loadLibrary("XmlParser_jni"). build/android.sh compiles this file with gcc into
 * target/native/libXmlParser_jni.so. Each of the three native methods hands its arguments on to a
 * static method of the Java class isoxml.replacement.TaskDataParser (stubs/java), which does the
 * work; an exception thrown there (or a missing class or method) stays pending and is thrown in
 * Java when the native method returns.
 */
#include <jni.h>

#define PARSER_CLASS "isoxml/replacement/TaskDataParser"

static jclass parser_class(JNIEnv *env)
{
    return (*env)->FindClass(env, PARSER_CLASS);
}

JNIEXPORT jboolean JNICALL
Java_de_garbenor_farmpilot_app_parser_isoxml_DatabaseParserJni_parseIsoXmlProductive(
        JNIEnv *env, jobject self, jstring sourcePath, jstring targetPath, jstring archivePath)
{
    jclass cls = parser_class(env);
    if (cls == NULL) return JNI_FALSE;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "parseProductive",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z");
    if (m == NULL) return JNI_FALSE;
    return (*env)->CallStaticBooleanMethod(env, cls, m, sourcePath, targetPath, archivePath);
}

JNIEXPORT jboolean JNICALL
Java_de_garbenor_farmpilot_app_parser_isoxml_DatabaseParserJni_parseIsoXmlUpdate(
        JNIEnv *env, jobject self, jstring sourcePath, jstring targetPath, jstring archivePath,
        jint partnerFarmId)
{
    jclass cls = parser_class(env);
    if (cls == NULL) return JNI_FALSE;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "parseUpdate",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)Z");
    if (m == NULL) return JNI_FALSE;
    return (*env)->CallStaticBooleanMethod(env, cls, m, sourcePath, targetPath, archivePath,
            partnerFarmId);
}

JNIEXPORT jdouble JNICALL
Java_de_garbenor_farmpilot_app_parser_isoxml_DatabaseParserJni_calculateMinDistanceFromPointToPolygon(
        JNIEnv *env, jobject self, jdouble latitude, jdouble longitude,
        jdoubleArray latitudes, jdoubleArray longitudes)
{
    jclass cls = parser_class(env);
    if (cls == NULL) return 0;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "minDistanceToPolygon", "(DD[D[D)D");
    if (m == NULL) return 0;
    return (*env)->CallStaticDoubleMethod(env, cls, m, latitude, longitude, latitudes, longitudes);
}
