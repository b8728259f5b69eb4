/*
 * Stand-in for the outside native library libNative_libPDFEdit.so that the project's FileEdit
 * loads; built on Debian's libqpdf (C API, qpdf-c.h). Written from the callers in FileEdit and
 * PdfBuilder. It holds only the PDF natives those callers reach: pdfOpen / highOSpdfOpen,
 * pdfRotate, pdfSave and pdfClose.
 *
 * Handles are small positive numbers into a table of open documents, so that pdfOpen can return
 * them as an int. Codes follow FileEdit's CODE_ constants.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <qpdf/qpdf-c.h>

#define MAX_DOCS 16

#define CODE_OK 0
#define CODE_PDF_OPEN_FAILED (-0x002)
#define CODE_PDF_ROTATE_FAILED (-0x003)
#define CODE_ERR_NOT_SUPPORTED (-0x004)
#define CODE_PDF_SAVE_FAILED (-0x005)
#define CODE_PDF_NOT_OPEN (-0x006)

static qpdf_data docs[MAX_DOCS + 1];
static pthread_mutex_t docs_lock = PTHREAD_MUTEX_INITIALIZER;

static qpdf_data doc_of(jlong handle)
{
    if (handle < 1 || handle > MAX_DOCS) {
        return NULL;
    }
    return docs[handle];
}

/* Takes and clears qpdf's pending error, if any. Returns 1 if there was one. */
static int had_error(qpdf_data q)
{
    if (!qpdf_has_error(q)) {
        return 0;
    }
    fprintf(stderr, "PDFEdit: %s\n", qpdf_get_error_full_text(q, qpdf_get_error(q)));
    return 1;
}

/* Opens the file and returns its handle (> 0), or CODE_PDF_OPEN_FAILED. */
static jlong open_doc(JNIEnv *env, jstring filename, jboolean useProtect, jstring password)
{
    const char *path;
    const char *pw = NULL;
    qpdf_data q;
    jlong handle = 0;
    int i;

    if (filename == NULL) {
        return CODE_PDF_OPEN_FAILED;
    }
    path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (useProtect && password != NULL) {
        pw = (*env)->GetStringUTFChars(env, password, NULL);
    }
    q = qpdf_init();
    qpdf_silence_errors(q);
    qpdf_set_suppress_warnings(q, QPDF_TRUE);
    if (qpdf_read(q, path, pw) & QPDF_ERRORS) {
        had_error(q);
        qpdf_cleanup(&q);
    } else {
        pthread_mutex_lock(&docs_lock);
        for (i = 1; i <= MAX_DOCS; i++) {
            if (docs[i] == NULL) {
                docs[i] = q;
                handle = i;
                break;
            }
        }
        pthread_mutex_unlock(&docs_lock);
        if (handle == 0) {
            qpdf_cleanup(&q);
        }
    }
    if (pw != NULL) {
        (*env)->ReleaseStringUTFChars(env, password, pw);
    }
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return handle > 0 ? handle : CODE_PDF_OPEN_FAILED;
}

JNIEXPORT jint JNICALL Java_com_velralio_pfu_mobile_device_FileEdit_pdfOpen(
        JNIEnv *env, jobject self, jstring filename, jboolean useProtect, jstring password)
{
    return (jint) open_doc(env, filename, useProtect, password);
}

/* {0, handle} on success, {error, 0} on failure. */
JNIEXPORT jlongArray JNICALL Java_com_velralio_pfu_mobile_device_FileEdit_highOSpdfOpen(
        JNIEnv *env, jobject self, jstring filename, jboolean useProtect, jstring password)
{
    jlong handle = open_doc(env, filename, useProtect, password);
    jlong out[2] = {0, 0};
    jlongArray result = (*env)->NewLongArray(env, 2);

    if (result == NULL) {
        return NULL;
    }
    if (handle > 0) {
        out[1] = handle;
    } else {
        out[0] = handle;
    }
    (*env)->SetLongArrayRegion(env, result, 0, 2, out);
    return result;
}

/* Turns one page (1-based pageID) or, for pageID 0, every page by degree relative to its /Rotate. */
JNIEXPORT jint JNICALL Java_com_velralio_pfu_mobile_device_FileEdit_pdfRotate(
        JNIEnv *env, jobject self, jlong pdfHandle, jint degree, jint pageID)
{
    qpdf_data q = doc_of(pdfHandle);
    int count, first, last, i;

    if (q == NULL) {
        return CODE_PDF_NOT_OPEN;
    }
    if (degree % 90 != 0) {
        return CODE_ERR_NOT_SUPPORTED;
    }
    /* A /Rotate inherited from the page tree is copied onto each page first. */
    if (qpdf_push_inherited_attributes_to_page(q) & QPDF_ERRORS) {
        had_error(q);
        return CODE_PDF_ROTATE_FAILED;
    }
    count = qpdf_get_num_pages(q);
    if (count < 0 || had_error(q) || pageID < 0 || pageID > count) {
        return CODE_PDF_ROTATE_FAILED;
    }
    first = pageID == 0 ? 0 : pageID - 1;
    last = pageID == 0 ? count - 1 : pageID - 1;
    for (i = first; i <= last; i++) {
        qpdf_oh page = qpdf_get_page_n(q, (size_t) i);
        qpdf_oh old = qpdf_oh_get_key(q, page, "/Rotate");
        int angle = qpdf_oh_is_integer(q, old) ? qpdf_oh_get_int_value_as_int(q, old) : 0;

        angle = ((angle + degree) % 360 + 360) % 360;
        qpdf_oh_replace_key(q, page, "/Rotate", qpdf_oh_new_integer(q, angle));
        if (had_error(q)) {
            return CODE_PDF_ROTATE_FAILED;
        }
    }
    qpdf_oh_release_all(q);
    return CODE_OK;
}

/*
 * Writes the document, with /Info /Creator set to creator when it is not empty, to outputPath.
 * The output may be the file that was opened, so it is written beside it first and then renamed.
 */
JNIEXPORT jint JNICALL Java_com_velralio_pfu_mobile_device_FileEdit_pdfSave(
        JNIEnv *env, jobject self, jlong pdfHandle, jstring creator, jstring outputPath)
{
    qpdf_data q = doc_of(pdfHandle);
    const char *out;
    char *tmp;
    int ret = CODE_OK;

    if (q == NULL) {
        return CODE_PDF_NOT_OPEN;
    }
    if (outputPath == NULL) {
        return CODE_PDF_SAVE_FAILED;
    }
    if (creator != NULL && (*env)->GetStringLength(env, creator) > 0) {
        const char *name = (*env)->GetStringUTFChars(env, creator, NULL);
        qpdf_oh trailer = qpdf_get_trailer(q);
        qpdf_oh info = qpdf_oh_get_key(q, trailer, "/Info");

        if (!qpdf_oh_is_dictionary(q, info)) {
            info = qpdf_make_indirect_object(q, qpdf_oh_new_dictionary(q));
            qpdf_oh_replace_key(q, trailer, "/Info", info);
        }
        qpdf_oh_replace_key(q, info, "/Creator", qpdf_oh_new_unicode_string(q, name));
        (*env)->ReleaseStringUTFChars(env, creator, name);
        qpdf_oh_release_all(q);
        if (had_error(q)) {
            return CODE_PDF_SAVE_FAILED;
        }
    }
    out = (*env)->GetStringUTFChars(env, outputPath, NULL);
    tmp = malloc(strlen(out) + sizeof(".pdfedit.tmp"));
    if (tmp == NULL) {
        (*env)->ReleaseStringUTFChars(env, outputPath, out);
        return CODE_PDF_SAVE_FAILED;
    }
    strcpy(tmp, out);
    strcat(tmp, ".pdfedit.tmp");
    if ((qpdf_init_write(q, tmp) & QPDF_ERRORS) || (qpdf_write(q) & QPDF_ERRORS)
            || rename(tmp, out) != 0) {
        had_error(q);
        unlink(tmp);
        ret = CODE_PDF_SAVE_FAILED;
    }
    free(tmp);
    (*env)->ReleaseStringUTFChars(env, outputPath, out);
    return ret;
}

JNIEXPORT void JNICALL Java_com_velralio_pfu_mobile_device_FileEdit_pdfClose(
        JNIEnv *env, jobject self, jlong pdfHandle)
{
    qpdf_data q;

    pthread_mutex_lock(&docs_lock);
    q = doc_of(pdfHandle);
    if (q != NULL) {
        docs[pdfHandle] = NULL;
    }
    pthread_mutex_unlock(&docs_lock);
    if (q != NULL) {
        qpdf_cleanup(&q);
    }
}
