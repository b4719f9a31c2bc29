/*
 * The modules Hilt keeps for the @HiltViewModel PlayerViewModel. KeyModule, in the activity
 * retained component, marks PlayerViewModel as a Hilt view model for the activity's view model
 * factory; BindsModule, in the view model component, binds PlayerViewModel (built by
 * PlayerViewModel_Factory) into the map that factory creates view models from.
 * Kotlin, like AppModule: Dagger then reads the modules from class files and uses the checked-in
 * PlayerViewModel_HiltModules_KeyModule_ProvideFactory and *_LazyMapKey classes instead of
 * generating them a second time.
 */
package com.brivatix.ai.ui.player

import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityRetainedComponent
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap
import dagger.hilt.codegen.OriginatingElement
import dagger.multibindings.IntoMap
import dagger.multibindings.LazyClassKey

@OriginatingElement(topLevelClass = PlayerViewModel::class)
class PlayerViewModel_HiltModules private constructor() {
    @Module
    @InstallIn(ViewModelComponent::class)
    abstract class BindsModule private constructor() {
        @Binds
        @IntoMap
        @LazyClassKey(PlayerViewModel::class)
        @HiltViewModelMap
        abstract fun binds(vm: PlayerViewModel): ViewModel
    }

    @Module
    @InstallIn(ActivityRetainedComponent::class)
    object KeyModule {
        @Provides
        @IntoMap
        @LazyClassKey(PlayerViewModel::class)
        @HiltViewModelMap.KeySet
        @JvmStatic
        fun provide(): Boolean = true
    }
}
