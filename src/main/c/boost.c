/*
 * Phone boost. Built twice: as the executable "boost" (assets/boost), which takes a size in MB,
 * allocates it and touches every page so that the system has to reclaim memory from other
 * processes, then frees it; and as libboost.so, BoostActivity's native malloc and free.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>

#define MB (1024L * 1024L)
#define PAGE 4096L

static char *allocate(long size) {
    char *p = malloc(size);
    if (p != NULL) {
        for (long i = 0; i < size; i += PAGE) {
            p[i] = 1;
        }
    }
    return p;
}

JNIEXPORT jlong JNICALL Java_com_elmeza_antivirus_BoostActivity_malloc(JNIEnv *env, jobject thiz, jlong size) {
    return (jlong) (intptr_t) allocate((long) size);
}

JNIEXPORT void JNICALL Java_com_elmeza_antivirus_BoostActivity_free(JNIEnv *env, jobject thiz, jlong pointer) {
    free((void *) (intptr_t) pointer);
}

int main(int argc, char **argv) {
    char *end = NULL;
    long mb = argc > 1 ? strtol(argv[1], &end, 10) : -1;
    if (argc != 2 || *end != '\0' || mb < 0) {
        fprintf(stderr, "usage: %s <size in MB>\n", argv[0]);
        return 1;
    }
    /* One block per MB, so that what the system can give is taken even when the whole is not. */
    char **blocks = calloc(mb > 0 ? mb : 1, sizeof(char *));
    long taken = 0;
    while (blocks != NULL && taken < mb && (blocks[taken] = allocate(MB)) != NULL) {
        taken++;
    }
    printf("boost: touched %ld of %ld MB\n", taken, mb);
    for (long i = 0; i < taken; i++) {
        free(blocks[i]);
    }
    free(blocks);
    printf("boost: freed %ld MB\n", taken);
    return 0;
}
