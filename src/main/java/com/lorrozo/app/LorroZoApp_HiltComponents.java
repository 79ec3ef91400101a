/*
 * Declares the Dagger component tree that the app's dependency injection runs on. SingletonC is
 * the root, with ServiceC and ActivityRetainedC beneath it. ActivityRetainedC parents ActivityC
 * and ViewModelC, ActivityC parents FragmentC and ViewC, and FragmentC parents ViewWithFragmentC.
 * Each parent-child link comes from one of the small builder modules at the end, which names the
 * child in its subcomponents attribute and binds the child's Builder to the matching Hilt builder
 * interface. Injector and entry-point interfaces on the components give Hilt's managers the inject
 * methods for the application, MainActivity and SchedulerService, plus access to child builders.
 */
package com.lorrozo.app;

import com.lorrozo.app.di.AppModule;
import com.lorrozo.app.service.SchedulerService_GeneratedInjector;
import com.lorrozo.app.ui.MainActivity_GeneratedInjector;
import com.lorrozo.app.ui.PinGateViewModel_HiltModules;
import com.lorrozo.app.ui.announce.AnnounceViewModel_HiltModules;
import com.lorrozo.app.ui.devices.DevicesViewModel_HiltModules;
import com.lorrozo.app.ui.exceptions.ExceptionsViewModel_HiltModules;
import com.lorrozo.app.ui.home.HomeViewModel_HiltModules;
import com.lorrozo.app.ui.library.SoundLibraryViewModel_HiltModules;
import com.lorrozo.app.ui.license.LicenseViewModel_HiltModules;
import com.lorrozo.app.ui.logs.LogsViewModel_HiltModules;
import com.lorrozo.app.ui.prayer.PrayerViewModel_HiltModules;
import com.lorrozo.app.ui.schedules.ScheduleEditorViewModel_HiltModules;
import com.lorrozo.app.ui.schedules.SchedulesViewModel_HiltModules;
import com.lorrozo.app.ui.settings.SettingsViewModel_HiltModules;
import com.lorrozo.app.ui.theme.ThemeViewModel_HiltModules;
import com.lorrozo.app.ui.tuya.TuyaViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * Groups the nested components and builder modules, which Dagger reads through their annotations
 * rather than through any instance of this class.
 */
public final class LorroZoApp_HiltComponents {
  /**
   * Private and empty so the holder can't be instantiated; every member inside is static.
   */
  private LorroZoApp_HiltComponents() {
  }

  @Subcomponent
  @dagger.hilt.android.scopes.ViewScoped
  public  static abstract class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    /**
     * Dagger implements this builder, and ViewWithFragmentCBuilderModule binds it to
     * ViewWithFragmentComponentBuilder so callers need only the generic Hilt type.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }

  }

  /**
   * Child of ActivityC through FragmentCBuilderModule; installing ViewWithFragmentCBuilderModule
   * makes ViewWithFragmentC its child. FragmentEntryPoint and
   * ViewWithFragmentComponentBuilderEntryPoint let Hilt's fragment and view managers reach the
   * view-model factories and the child builder.
   */
  @Subcomponent(
      modules = {
          ViewWithFragmentCBuilderModule.class
      }
  )
  @dagger.hilt.android.scopes.FragmentScoped
  public  static abstract class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }

  }

  /**
   * Child of ActivityC through ViewCBuilderModule, for views that belong to an activity rather
   * than a fragment. It lists no modules and has no children.
   */
  @Subcomponent
  @dagger.hilt.android.scopes.ViewScoped
  public  static abstract class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }

  }

  @Subcomponent(
      modules = {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          LicenseViewModel_HiltModules.BindsModule.class,
          PinGateViewModel_HiltModules.BindsModule.class,
          SchedulesViewModel_HiltModules.BindsModule.class,
          ScheduleEditorViewModel_HiltModules.BindsModule.class,
          ExceptionsViewModel_HiltModules.BindsModule.class,
          AnnounceViewModel_HiltModules.BindsModule.class,
          LogsViewModel_HiltModules.BindsModule.class,
          DevicesViewModel_HiltModules.BindsModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          PrayerViewModel_HiltModules.BindsModule.class,
          SoundLibraryViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          ThemeViewModel_HiltModules.BindsModule.class,
          TuyaViewModel_HiltModules.BindsModule.class
      }
  )
  @dagger.hilt.android.scopes.ViewModelScoped
  public  static abstract class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    // Bound to ViewModelComponentBuilder in ViewModelCBuilderModule, the type the view-model
    // factory asks for when it builds a component.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }

  }

  /**
   * Child of ActivityRetainedC through ActivityCBuilderModule, and parent of FragmentC and ViewC
   * through the two builder modules it installs. MainActivity_GeneratedInjector supplies the
   * inject method for MainActivity. The ActivityEntryPoint and ActivityCreatorEntryPoint
   * interfaces let the view-model factory reach builders from the activity's component.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  @dagger.hilt.android.scopes.ActivityScoped
  public  static abstract class ActivityC implements MainActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }

  }

  @Subcomponent(
      modules = {
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          LicenseViewModel_HiltModules.KeyModule.class,
          PinGateViewModel_HiltModules.KeyModule.class,
          SchedulesViewModel_HiltModules.KeyModule.class,
          ScheduleEditorViewModel_HiltModules.KeyModule.class,
          ExceptionsViewModel_HiltModules.KeyModule.class,
          AnnounceViewModel_HiltModules.KeyModule.class,
          LogsViewModel_HiltModules.KeyModule.class,
          DevicesViewModel_HiltModules.KeyModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          PrayerViewModel_HiltModules.KeyModule.class,
          SoundLibraryViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          ThemeViewModel_HiltModules.KeyModule.class,
          TuyaViewModel_HiltModules.KeyModule.class
      }
  )
  @dagger.hilt.android.scopes.ActivityRetainedScoped
  public  static abstract class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }

  }

  /**
   * Child of SingletonC through ServiceCBuilderModule. SchedulerService_GeneratedInjector supplies
   * the inject method for SchedulerService. It lists no modules and has no children.
   */
  @Subcomponent
  @dagger.hilt.android.scopes.ServiceScoped
  public  static abstract class ServiceC implements SchedulerService_GeneratedInjector, ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }

  }

  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  public  static abstract class SingletonC implements LorroZoApp_GeneratedInjector, FragmentGetContextFix.FragmentGetContextFixEntryPoint, SingletonComponent, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, GeneratedComponent {
  }

  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  abstract interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, which makes FragmentC a child of the activity component.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  abstract interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Also installed in ActivityC, so ViewC is a sibling of FragmentC, not its child.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  abstract interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC rather than ActivityC, so ViewModelC can use retained-scope
   * bindings but never activity-scoped ones.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  abstract interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, which makes ActivityC its child.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  abstract interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed in the root SingletonC, which makes ActivityRetainedC a direct child of the
   * application-level component.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  abstract interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in SingletonC, so services get their component straight from the root, with no
   * activity in between.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  abstract interface ServiceCBuilderModule {
    /**
     * The service component manager asks for ServiceComponentBuilder through SingletonC's entry
     * point, and this binding resolves it to ServiceC.Builder.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
