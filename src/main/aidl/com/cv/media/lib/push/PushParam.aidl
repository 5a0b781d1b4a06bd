package com.cv.media.lib.push;

parcelable PushParam;
