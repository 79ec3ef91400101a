/*
 * Fills the dependency fields of an existing SchedulerService object. The injector stores sixteen
 * providers, one per field, and injectMembers resolves each provider in turn and writes the result
 * into the service through the matching static injectX helper. The service gets its dependencies
 * through fields rather than a constructor, so those fields keep their initial values until
 * injectMembers has run, and any service code that reads them must run after injection. create
 * builds the injector from the providers, and the static helpers can also set a single field on
 * their own.
 */
package com.lorrozo.app.service;

import com.lorrozo.app.announce.AnnouncementPlayer;
import com.lorrozo.app.audio.BellPlayer;
import com.lorrozo.app.audio.SoundKeyResolver;
import com.lorrozo.app.audio.TtsManager;
import com.lorrozo.app.data.AppSettings;
import com.lorrozo.app.data.PrayerRepository;
import com.lorrozo.app.data.ScheduleRepository;
import com.lorrozo.app.data.cloud.AppUpdater;
import com.lorrozo.app.data.cloud.CloudRepository;
import com.lorrozo.app.data.cloud.RealtimeWaker;
import com.lorrozo.app.data.db.ExecutionLogDao;
import com.lorrozo.app.data.db.RelayDeviceDao;
import com.lorrozo.app.data.db.TuyaDeviceDao;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SchedulerService_MembersInjector implements MembersInjector<SchedulerService> {
  /**
   * Providers are stored unresolved: nothing is fetched from them until injectMembers runs, and
   * each run fetches again.
   */
  private final Provider<ScheduleRepository> repositoryProvider;

  private final Provider<AlarmScheduler> alarmSchedulerProvider;

  private final Provider<BellPlayer> bellPlayerProvider;

  private final Provider<ExecutionLogDao> logDaoProvider;

  private final Provider<SoundKeyResolver> soundKeyResolverProvider;

  private final Provider<TtsManager> ttsManagerProvider;

  private final Provider<PrayerRepository> prayerRepositoryProvider;

  private final Provider<RelayController> relayControllerProvider;

  private final Provider<RelayDeviceDao> relayDeviceDaoProvider;

  private final Provider<TuyaController> tuyaControllerProvider;

  private final Provider<TuyaDeviceDao> tuyaDeviceDaoProvider;

  private final Provider<AppSettings> appSettingsProvider;

  private final Provider<CloudRepository> cloudRepositoryProvider;

  private final Provider<RealtimeWaker> realtimeWakerProvider;

  private final Provider<AppUpdater> appUpdaterProvider;

  private final Provider<AnnouncementPlayer> announcementPlayerProvider;

  /**
   * Parameters are positional, but each has a distinct type argument, so passing two providers in
   * the wrong order fails to compile instead of wiring a dependency into the wrong field.
   */
  public SchedulerService_MembersInjector(Provider<ScheduleRepository> repositoryProvider,
      Provider<AlarmScheduler> alarmSchedulerProvider, Provider<BellPlayer> bellPlayerProvider,
      Provider<ExecutionLogDao> logDaoProvider,
      Provider<SoundKeyResolver> soundKeyResolverProvider, Provider<TtsManager> ttsManagerProvider,
      Provider<PrayerRepository> prayerRepositoryProvider,
      Provider<RelayController> relayControllerProvider,
      Provider<RelayDeviceDao> relayDeviceDaoProvider,
      Provider<TuyaController> tuyaControllerProvider,
      Provider<TuyaDeviceDao> tuyaDeviceDaoProvider, Provider<AppSettings> appSettingsProvider,
      Provider<CloudRepository> cloudRepositoryProvider,
      Provider<RealtimeWaker> realtimeWakerProvider, Provider<AppUpdater> appUpdaterProvider,
      Provider<AnnouncementPlayer> announcementPlayerProvider) {
    // The constructor only stores the providers and resolves none of them, so building the
    // injector does not depend on any dependency being available yet.
    this.repositoryProvider = repositoryProvider;
    this.alarmSchedulerProvider = alarmSchedulerProvider;
    this.bellPlayerProvider = bellPlayerProvider;
    this.logDaoProvider = logDaoProvider;
    this.soundKeyResolverProvider = soundKeyResolverProvider;
    this.ttsManagerProvider = ttsManagerProvider;
    this.prayerRepositoryProvider = prayerRepositoryProvider;
    this.relayControllerProvider = relayControllerProvider;
    this.relayDeviceDaoProvider = relayDeviceDaoProvider;
    this.tuyaControllerProvider = tuyaControllerProvider;
    this.tuyaDeviceDaoProvider = tuyaDeviceDaoProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.cloudRepositoryProvider = cloudRepositoryProvider;
    this.realtimeWakerProvider = realtimeWakerProvider;
    this.appUpdaterProvider = appUpdaterProvider;
    this.announcementPlayerProvider = announcementPlayerProvider;
  }

  /**
   * Returns the MembersInjector interface rather than the concrete class and forwards the sixteen
   * providers to the constructor in the same order.
   */
  public static MembersInjector<SchedulerService> create(
      Provider<ScheduleRepository> repositoryProvider,
      Provider<AlarmScheduler> alarmSchedulerProvider, Provider<BellPlayer> bellPlayerProvider,
      Provider<ExecutionLogDao> logDaoProvider,
      Provider<SoundKeyResolver> soundKeyResolverProvider, Provider<TtsManager> ttsManagerProvider,
      Provider<PrayerRepository> prayerRepositoryProvider,
      Provider<RelayController> relayControllerProvider,
      Provider<RelayDeviceDao> relayDeviceDaoProvider,
      Provider<TuyaController> tuyaControllerProvider,
      Provider<TuyaDeviceDao> tuyaDeviceDaoProvider, Provider<AppSettings> appSettingsProvider,
      Provider<CloudRepository> cloudRepositoryProvider,
      Provider<RealtimeWaker> realtimeWakerProvider, Provider<AppUpdater> appUpdaterProvider,
      Provider<AnnouncementPlayer> announcementPlayerProvider) {
    return new SchedulerService_MembersInjector(repositoryProvider, alarmSchedulerProvider, bellPlayerProvider, logDaoProvider, soundKeyResolverProvider, ttsManagerProvider, prayerRepositoryProvider, relayControllerProvider, relayDeviceDaoProvider, tuyaControllerProvider, tuyaDeviceDaoProvider, appSettingsProvider, cloudRepositoryProvider, realtimeWakerProvider, appUpdaterProvider, announcementPlayerProvider);
  }

  /**
   * Calling this a second time on the same service overwrites every field with whatever the
   * providers return at that moment, so repeated injection may swap in different objects.
   */
  @Override
  public void injectMembers(SchedulerService instance) {
    // Fields are set one at a time in this fixed order. If a provider throws, injection stops
    // there: the fields before it are already set, and every field after it keeps its earlier
    // value.
    injectRepository(instance, repositoryProvider.get());
    injectAlarmScheduler(instance, alarmSchedulerProvider.get());
    injectBellPlayer(instance, bellPlayerProvider.get());
    injectLogDao(instance, logDaoProvider.get());
    injectSoundKeyResolver(instance, soundKeyResolverProvider.get());
    injectTtsManager(instance, ttsManagerProvider.get());
    injectPrayerRepository(instance, prayerRepositoryProvider.get());
    injectRelayController(instance, relayControllerProvider.get());
    injectRelayDeviceDao(instance, relayDeviceDaoProvider.get());
    injectTuyaController(instance, tuyaControllerProvider.get());
    injectTuyaDeviceDao(instance, tuyaDeviceDaoProvider.get());
    injectAppSettings(instance, appSettingsProvider.get());
    injectCloudRepository(instance, cloudRepositoryProvider.get());
    injectRealtimeWaker(instance, realtimeWakerProvider.get());
    injectAppUpdater(instance, appUpdaterProvider.get());
    // Once this line completes, injectMembers has assigned all sixteen fields.
    injectAnnouncementPlayer(instance, announcementPlayerProvider.get());
  }

  /**
   * Writes the field directly, so SchedulerService.repository must stay non-private and visible
   * within this package; the same holds for every field set by the helpers below.
   */
  public static void injectRepository(SchedulerService instance, ScheduleRepository repository) {
    instance.repository = repository;
  }

  /**
   * No null check is made here or in the other helpers; whatever value is passed, null included,
   * is stored as is.
   */
  public static void injectAlarmScheduler(SchedulerService instance,
      AlarmScheduler alarmScheduler) {
    instance.alarmScheduler = alarmScheduler;
  }

  public static void injectBellPlayer(SchedulerService instance, BellPlayer bellPlayer) {
    instance.bellPlayer = bellPlayer;
  }

  public static void injectLogDao(SchedulerService instance, ExecutionLogDao logDao) {
    instance.logDao = logDao;
  }

  public static void injectSoundKeyResolver(SchedulerService instance,
      SoundKeyResolver soundKeyResolver) {
    instance.soundKeyResolver = soundKeyResolver;
  }

  public static void injectTtsManager(SchedulerService instance, TtsManager ttsManager) {
    instance.ttsManager = ttsManager;
  }

  public static void injectPrayerRepository(SchedulerService instance,
      PrayerRepository prayerRepository) {
    instance.prayerRepository = prayerRepository;
  }

  /**
   * The relay controller and its DAO are set in separate steps, each from its own provider, just
   * as the Tuya controller and its DAO are below.
   */
  public static void injectRelayController(SchedulerService instance,
      RelayController relayController) {
    instance.relayController = relayController;
  }

  public static void injectRelayDeviceDao(SchedulerService instance,
      RelayDeviceDao relayDeviceDao) {
    instance.relayDeviceDao = relayDeviceDao;
  }

  public static void injectTuyaController(SchedulerService instance,
      TuyaController tuyaController) {
    instance.tuyaController = tuyaController;
  }

  public static void injectTuyaDeviceDao(SchedulerService instance, TuyaDeviceDao tuyaDeviceDao) {
    instance.tuyaDeviceDao = tuyaDeviceDao;
  }

  /**
   * Like every helper, this is public and static, so code outside the injector can set appSettings
   * on a service without going through the providers.
   */
  public static void injectAppSettings(SchedulerService instance, AppSettings appSettings) {
    instance.appSettings = appSettings;
  }

  public static void injectCloudRepository(SchedulerService instance,
      CloudRepository cloudRepository) {
    instance.cloudRepository = cloudRepository;
  }

  public static void injectRealtimeWaker(SchedulerService instance, RealtimeWaker realtimeWaker) {
    instance.realtimeWaker = realtimeWaker;
  }

  public static void injectAppUpdater(SchedulerService instance, AppUpdater appUpdater) {
    instance.appUpdater = appUpdater;
  }

  public static void injectAnnouncementPlayer(SchedulerService instance,
      AnnouncementPlayer announcementPlayer) {
    instance.announcementPlayer = announcementPlayer;
  }
}
