package com.zentalix.blizzard.data.repository
