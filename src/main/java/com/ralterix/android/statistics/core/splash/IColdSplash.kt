/*
 * Marker interface with no members, for cold-launch splash types.
 */
package com.ralterix.android.statistics.core.splash

interface IColdSplash
