package com.nornenix.player.data.extract

/** 抽取失败。 */
class ExtractException(message: String) : Exception(message)
