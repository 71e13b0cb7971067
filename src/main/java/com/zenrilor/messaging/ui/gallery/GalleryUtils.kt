package com.zenrilor.messaging.ui.gallery

fun combineMimeTypes(pStrings: List<String>): String { //Keeps it as specific as possible.
    if (pStrings.isEmpty()) return "*/*"
    if (pStrings.size == 1) return pStrings[0]

    //possible input: image/jpeg, image/png, video/mpeg or image/png, image/jpeg
    //returns: image/* or */*
    val firsts = (pStrings.map { it.split("/")[0] }).toSortedSet()
    // Each entry needs a '/', or [1] throws. The sets drop duplicates, so two image/png entries
    // give image/png.
    val seconds = (pStrings.map { it.split("/")[1] }).toSortedSet()
    return if (firsts.size == 1 && seconds.size == 1) firsts.first() + "/" + seconds.first()
    else if (firsts.size == 1 && seconds.size != 1) firsts.first() + "/*"
    else "*/*"
}
