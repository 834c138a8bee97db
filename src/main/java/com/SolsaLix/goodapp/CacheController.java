package com.SolsaLix.goodapp;

/** The download cache as the screens hold it; AudioCacheService implements it. */
interface CacheController {
}
