/*
 * Hilt module installed in the singleton component that supplies one app-wide instance of each
 * helper. Context is resolved to the application context, so singletons that take it do not hold
 * an activity.
 */
package com.brivatix.ai.di

import android.app.Application
import android.content.Context

import com.brivatix.ai.data.mqtt.MqttClientHelper
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.data.restriction.CampaignScheduler
import com.brivatix.ai.data.restriction.RestrictionEngine
import com.brivatix.ai.data.restriction.TimePlanner
import com.brivatix.ai.playlist.CampaignCycler
import com.brivatix.ai.utils.LogQueueManager

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Singleton
    @Provides
    fun providePlaylist(): CampaignCycler = CampaignCycler()


    @Provides
    @Singleton
    fun provideSharedPref(context: Context) = SharedPrefsHelper(context)

    @Provides
    @Singleton
    fun provideContext(application: Application): Context = application.applicationContext

    @Provides
    @Singleton
    fun provideMqttClientHelper(context: Context) = MqttClientHelper(context)

    @Provides
    @Singleton
    fun provideLogQueueManager() = LogQueueManager()

    @Provides
    @Singleton
    fun provideRestrictionEngine() = RestrictionEngine()

    @Provides
    @Singleton
    fun provideTimePlanner() = TimePlanner()

    @Provides
    @Singleton
    fun provideCampaignScheduler(restrictionEngine: RestrictionEngine,
                                timePlanner: TimePlanner) = CampaignScheduler(restrictionEngine,timePlanner)


}
