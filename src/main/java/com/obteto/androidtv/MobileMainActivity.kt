package com.obteto.androidtv

/** Entry point of the phone launcher; MainActivity picks the mobile layout for it. */
class MobileMainActivity : MainActivity()
