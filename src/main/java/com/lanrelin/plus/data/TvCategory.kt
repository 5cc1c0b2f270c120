package com.lanrelin.plus.data

/**
 * An entry of iptv-org's categories.json (LiveTvApi.getCategories). No field of it is read yet.
 */
class TvCategory
