/*
 * libadzen_core: the view-rule matching behind NativeCore (path0, selectors0, alipay0).
 * Each function below names its parameters, as NativeCore does, after what StableViewRules,
 * NativeDrawGate, DrawProbe and AlipayTabs hand in.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define ALIPAY "com.eg.android.AlipayGphone"
#define ALIPAY_TAB "com.alipay.android.launcher.tab.TabWidgetItemView"
#define LICAI "\xe7\x90\x86\xe8\xb4\xa2" /* 理财 in (modified) UTF-8 */

/* A Java string as a C string; null stands for "". Free with release(). */
static char *chars(JNIEnv *env, jstring value) {
    if (value == NULL) return strdup("");
    const char *utf = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(utf == NULL ? "" : utf);
    if (utf != NULL) (*env)->ReleaseStringUTFChars(env, value, utf);
    return copy;
}

/* An empty rule field matches anything; otherwise it must equal the view's value. */
static int field(const char *rule, const char *view) {
    return rule[0] == '\0' || strcmp(rule, view) == 0;
}

/*
 * Splits a NativeViewBlocker path "w<type>r<index>n<count>:0/3/1" into its window type and the
 * part from the colon on (the child indexes). Returns 0 for anything else.
 */
static int split(const char *path, long *type, const char **indexes) {
    char *end;
    if (path[0] != 'w') return 0;
    *type = strtol(path + 1, &end, 10);
    if (end == path + 1 || *end != 'r') return 0;
    *indexes = strchr(end, ':');
    return *indexes != NULL;
}

/*
 * Whether the rule's recorded path names this view. An exact path always does. Otherwise the
 * window type and the child indexes must be the same, and only the window's place among shown
 * windows of its type may differ: that place shifts whenever another window of the type comes
 * and goes, so it is let go only for a view in the activity's own window (isRoot) and for a rule
 * tied to an activity and a class.
 */
JNIEXPORT jboolean JNICALL Java_io_github_k7767c_adzen_NativeCore_path0(JNIEnv *env, jclass cls,
        jstring rulePath, jstring viewPath, jstring mode, jstring ruleActivity, jstring ruleClass,
        jboolean isRoot) {
    (void) cls; (void) mode;
    char *rule = chars(env, rulePath), *view = chars(env, viewPath);
    char *activity = chars(env, ruleActivity), *klass = chars(env, ruleClass);
    long ruleType, viewType;
    const char *ruleIndexes, *viewIndexes;
    int result = 0;
    if (rule[0] != '\0' && strcmp(rule, view) == 0) {
        result = 1;
    } else if (isRoot && activity[0] != '\0' && klass[0] != '\0'
            && split(rule, &ruleType, &ruleIndexes) && split(view, &viewType, &viewIndexes)) {
        result = ruleType == viewType && strcmp(ruleIndexes, viewIndexes) == 0;
    }
    free(rule); free(view); free(activity); free(klass);
    return result ? JNI_TRUE : JNI_FALSE;
}

/* True when every non-empty rule field equals the view's, as NativeDrawGate.shouldSkip tests. */
JNIEXPORT jboolean JNICALL Java_io_github_k7767c_adzen_NativeCore_selectors0(JNIEnv *env, jclass cls,
        jstring ruleText, jstring ruleViewId, jstring ruleActivity, jstring ruleClass,
        jstring viewText, jstring viewResourceName, jstring activity, jstring viewClass) {
    (void) cls;
    char *values[8] = {
        chars(env, ruleText), chars(env, ruleViewId), chars(env, ruleActivity), chars(env, ruleClass),
        chars(env, viewText), chars(env, viewResourceName), chars(env, activity), chars(env, viewClass)
    };
    int result = 1;
    for (int i = 0; i < 4; i++) result = result && field(values[i], values[i + 4]);
    for (int i = 0; i < 8; i++) free(values[i]);
    return result ? JNI_TRUE : JNI_FALSE;
}

/*
 * Whether a rule is the Alipay 理财-tab rule that AlipayTabs handles: a hide rule for Alipay's
 * bottom tab item reading 理财, in the current activity when the rule names one.
 */
JNIEXPORT jboolean JNICALL Java_io_github_k7767c_adzen_NativeCore_alipay0(JNIEnv *env, jclass cls,
        jstring packageName, jstring mode, jstring ruleActivity, jstring activity, jstring ruleClass,
        jstring ruleText, jstring ruleViewId, jstring rulePath) {
    (void) cls; (void) ruleViewId; (void) rulePath;
    char *pkg = chars(env, packageName), *how = chars(env, mode), *wanted = chars(env, ruleActivity);
    char *current = chars(env, activity), *klass = chars(env, ruleClass), *text = chars(env, ruleText);
    int result = strcmp(pkg, ALIPAY) == 0 && strcmp(how, "hide") == 0 && strcmp(klass, ALIPAY_TAB) == 0
            && strcmp(text, LICAI) == 0 && field(wanted, current);
    free(pkg); free(how); free(wanted); free(current); free(klass); free(text);
    return result ? JNI_TRUE : JNI_FALSE;
}
