/*
 * Lists the four states a submission can take.
 */
package com.example.driftword

enum class SubmissionState { NONE, BUILDING, ACCEPTED, REJECTED }
