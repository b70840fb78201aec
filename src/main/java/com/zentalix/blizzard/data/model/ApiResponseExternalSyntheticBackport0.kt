package com.zentalix.blizzard.data.model

// Empty holder class emitted by the build for API backports.
class ApiResponseExternalSyntheticBackport0
