/*
 * Stand-in for the SDK's native patch library (not rebuilt): the JNI glue of
 * cn.m4399.operate.upgrade.TaskMerge.applyPatch. It hands the merge to Debian's xdelta3 program,
 * `xdelta3 -d -f -s <oldApk> <patch> <newApk>`, and answers its exit status (0: merged).
 * The build compiles it with gcc into target/stubs/<stub.ip>/lib/libxdelta3patch.so (found through java.library.path).
 */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_cn_m4399_operate_upgrade_TaskMerge_applyPatch(
        JNIEnv *env, jclass cls, jstring patch, jstring oldApk, jstring newApk) {
    const char *p = (*env)->GetStringUTFChars(env, patch, NULL);
    const char *o = (*env)->GetStringUTFChars(env, oldApk, NULL);
    const char *n = (*env)->GetStringUTFChars(env, newApk, NULL);
    char *argv[] = {"xdelta3", "-d", "-f", "-s", (char *) o, (char *) p, (char *) n, NULL};
    pid_t pid;
    int status = -1;
    if (posix_spawnp(&pid, "xdelta3", NULL, NULL, argv, environ) != 0 || waitpid(pid, &status, 0) < 0) {
        status = -1;
    }
    (*env)->ReleaseStringUTFChars(env, patch, p);
    (*env)->ReleaseStringUTFChars(env, oldApk, o);
    (*env)->ReleaseStringUTFChars(env, newApk, n);
    return status >= 0 && WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}
