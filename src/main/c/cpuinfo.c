/* cpuinfo-libs: reads the CPU's name from /proc/cpuinfo for CpuDataNativeProvider. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char cpu_name[256];

/* Copies the value of "key : value" into out when line starts with key; returns 1 when it did. */
static int read_field(const char *line, const char *key, char *out, size_t size) {
    size_t len = strlen(key);
    const char *value;
    if (strncmp(line, key, len) != 0 || (line[len] != ' ' && line[len] != '\t' && line[len] != ':')) {
        return 0;
    }
    value = strchr(line, ':');
    if (value == NULL) {
        return 0;
    }
    value++;
    while (*value == ' ' || *value == '\t') {
        value++;
    }
    snprintf(out, size, "%s", value);
    out[strcspn(out, "\r\n")] = '\0';
    return out[0] != '\0';
}

/* x86 names the CPU in "model name", Arm in "Hardware" (Android) or by implementer and part. */
JNIEXPORT void JNICALL
Java_com_ralterix_android_sysinfo_CpuDataNativeProvider_initLibrary(JNIEnv *env, jobject thiz) {
    char line[512], model[256] = "", hardware[256] = "", implementer[32] = "", part[32] = "";
    FILE *file = fopen("/proc/cpuinfo", "r");
    cpu_name[0] = '\0';
    if (file == NULL) {
        return;
    }
    while (fgets(line, sizeof line, file) != NULL) {
        if (model[0] == '\0') read_field(line, "model name", model, sizeof model);
        if (hardware[0] == '\0') read_field(line, "Hardware", hardware, sizeof hardware);
        if (implementer[0] == '\0') read_field(line, "CPU implementer", implementer, sizeof implementer);
        if (part[0] == '\0') read_field(line, "CPU part", part, sizeof part);
    }
    fclose(file);
    if (model[0] != '\0') {
        snprintf(cpu_name, sizeof cpu_name, "%s", model);
    } else if (hardware[0] != '\0') {
        snprintf(cpu_name, sizeof cpu_name, "%s", hardware);
    } else if (implementer[0] != '\0') {
        snprintf(cpu_name, sizeof cpu_name, "%s %s", implementer, part);
    }
}

JNIEXPORT jstring JNICALL
Java_com_ralterix_android_sysinfo_CpuDataNativeProvider_readCpuName(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, cpu_name);
}
