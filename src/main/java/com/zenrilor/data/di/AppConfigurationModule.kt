/*
 * Supplies the app's Configuration, which is always Release.
 */
package com.zenrilor.data.di

import com.zenrilor.data.Configuration

class AppConfigurationModule {

    internal fun providesConfiguration(): Configuration {
        return Configuration.Release
    }
}
