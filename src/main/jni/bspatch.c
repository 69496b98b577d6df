/*
 * libbravono_p: Util.patch(oldFile, newFile, patch) applies a bsdiff 4.0 patch
 * ("BSDIFF40", three bzip2 blocks: control, diff, extra) to oldFile and writes newFile.
 * Returns 0 on success, a negative code on failure.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static long offtin(const unsigned char *buf)
{
	long y = buf[7] & 0x7F;
	int i;
	for (i = 6; i >= 0; i--)
		y = y * 256 + buf[i];
	return (buf[7] & 0x80) ? -y : y;
}

static unsigned char *read_file(const char *path, long *size)
{
	FILE *f = fopen(path, "rb");
	unsigned char *buf;
	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	*size = ftell(f);
	fseek(f, 0, SEEK_SET);
	buf = malloc(*size + 1);
	if (buf != NULL && fread(buf, 1, *size, f) != (size_t) *size) {
		free(buf);
		buf = NULL;
	}
	fclose(f);
	return buf;
}

/* decompresses one bzip2 block of the patch into a new buffer */
static unsigned char *unbz(unsigned char *src, long len, long *outLen)
{
	unsigned int cap = len * 8 + 1024, got;
	unsigned char *out = NULL;
	int ret;
	for (;;) {
		out = realloc(out, cap);
		if (out == NULL)
			return NULL;
		got = cap;
		ret = BZ2_bzBuffToBuffDecompress((char *) out, &got, (char *) src, len, 0, 0);
		if (ret == BZ_OK) {
			*outLen = got;
			return out;
		}
		if (ret != BZ_OUTBUFF_FULL) {
			free(out);
			return NULL;
		}
		cap *= 2;
	}
}

static int bspatch(const char *oldPath, const char *newPath, const char *patchPath)
{
	long oldSize, patchSize, newSize, ctrlLen, diffLen, extraLen, ctrlSize, diffSize, extraSize;
	long oldPos = 0, newPos = 0, c = 0, d = 0, e = 0, i, ctrl[3];
	unsigned char *old = NULL, *patch = NULL, *out = NULL, *ctrlBuf = NULL, *diffBuf = NULL, *extraBuf = NULL;
	int result = -1;
	FILE *f;

	patch = read_file(patchPath, &patchSize);
	old = read_file(oldPath, &oldSize);
	if (patch == NULL || old == NULL || patchSize < 32 || memcmp(patch, "BSDIFF40", 8) != 0)
		goto done;
	ctrlLen = offtin(patch + 8);
	diffLen = offtin(patch + 16);
	newSize = offtin(patch + 24);
	if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || 32 + ctrlLen + diffLen > patchSize)
		goto done;
	extraLen = patchSize - 32 - ctrlLen - diffLen;
	ctrlBuf = unbz(patch + 32, ctrlLen, &ctrlSize);
	diffBuf = unbz(patch + 32 + ctrlLen, diffLen, &diffSize);
	extraBuf = unbz(patch + 32 + ctrlLen + diffLen, extraLen, &extraSize);
	out = malloc(newSize + 1);
	if (ctrlBuf == NULL || diffBuf == NULL || extraBuf == NULL || out == NULL)
		goto done;

	while (newPos < newSize) {
		if (c + 24 > ctrlSize)
			goto done;
		for (i = 0; i < 3; i++)
			ctrl[i] = offtin(ctrlBuf + c + 8 * i);
		c += 24;
		if (ctrl[0] < 0 || ctrl[1] < 0 || newPos + ctrl[0] > newSize || d + ctrl[0] > diffSize)
			goto done;
		for (i = 0; i < ctrl[0]; i++) {
			out[newPos + i] = diffBuf[d + i];
			if (oldPos + i >= 0 && oldPos + i < oldSize)
				out[newPos + i] += old[oldPos + i];
		}
		d += ctrl[0];
		newPos += ctrl[0];
		oldPos += ctrl[0];
		if (newPos + ctrl[1] > newSize || e + ctrl[1] > extraSize)
			goto done;
		memcpy(out + newPos, extraBuf + e, ctrl[1]);
		e += ctrl[1];
		newPos += ctrl[1];
		oldPos += ctrl[2];
	}

	f = fopen(newPath, "wb");
	if (f == NULL)
		goto done;
	if (fwrite(out, 1, newSize, f) == (size_t) newSize)
		result = 0;
	if (fclose(f) != 0)
		result = -1;
done:
	free(old);
	free(patch);
	free(out);
	free(ctrlBuf);
	free(diffBuf);
	free(extraBuf);
	return result;
}

JNIEXPORT jint JNICALL Java_cn_com_bravono_taxi_util_Util_patch(JNIEnv *env, jclass cls,
		jstring oldFile, jstring newFile, jstring patch)
{
	const char *o = (*env)->GetStringUTFChars(env, oldFile, NULL);
	const char *n = (*env)->GetStringUTFChars(env, newFile, NULL);
	const char *p = (*env)->GetStringUTFChars(env, patch, NULL);
	jint result = bspatch(o, n, p);
	(*env)->ReleaseStringUTFChars(env, oldFile, o);
	(*env)->ReleaseStringUTFChars(env, newFile, n);
	(*env)->ReleaseStringUTFChars(env, patch, p);
	return result;
}
