/*
 * Runs the client side of A/B testing: it loads the remote config, checks the user's audience,
 * looks for a suitable experiment as events arrive, asks the backend for an offer and applies the
 * chosen group's parameters, reporting each outcome to the DTDRemoteConfigListener.
 * prepareCallbacks registers handlers on the config, user and people services, and
 * startAbTestLogic then refreshes the config and either resumes a stored experiment marker or
 * starts searching. Two timers bound the waits: configTask limits how long the config may take,
 * and activationTask limits how long an offer and its activation may take. When a timer expires,
 * the logic either stops or restarts the search. State is shared through isABLogicStopped,
 * isApplicationForeground, the event provider set on eventController and the experiment marker
 * held by involvedExpService.
 */
package com.eltenix.analytics.internal.modues.abtest

import com.eltenix.analytics.external.abtest.DTDRemoteConfigChangeResult
import com.eltenix.analytics.external.abtest.DTDRemoteConfigListener
import com.eltenix.analytics.external.abtest.DTDRemoteConfigReceiveResult
import com.eltenix.analytics.internal.backend.repository.UserData
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.AudienceLocalData
import com.eltenix.analytics.internal.domain.events.abTests.ExperimentMarker
import com.eltenix.analytics.internal.domain.events.people.People
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IEventController
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.services.IAbTestConfigService
import com.eltenix.analytics.internal.services.abtests.IAbTestRemoteConfigService
import com.eltenix.analytics.internal.services.abtests.IInvolvedExperimentsService
import com.eltenix.analytics.internal.services.abtests.ISuitableExperimentsService
import com.eltenix.analytics.internal.services.abtests.ITaskService
import com.eltenix.analytics.internal.services.abtests.IUserConfigService

class AbTestLogic(
    servicesFactory: IServicesFactory,
    private val eventController: IEventController,
    internal var remoteConfigListener: DTDRemoteConfigListener?
) : IAbTestLogic {

    /**
     * Set to true only when the config timer expires, and reset to false only by changeUser. While
     * it is true, searchSuitableExperiment and updateAudienceState return without doing anything.
     */
    private var isABLogicStopped = false

    internal val abTestConfigService: IAbTestConfigService = servicesFactory.abTestConfigService
    internal val remoteConfigService: IAbTestRemoteConfigService = servicesFactory.abTestRemoteConfigService
    internal val involvedExpService: IInvolvedExperimentsService = servicesFactory.involvedExperimentsService
    internal val suitableExpService: ISuitableExperimentsService = servicesFactory.suitableExperimentsService
    private val userConfigService: IUserConfigService = servicesFactory.userConfigService

    internal val taskService: ITaskService = servicesFactory.taskService

    private val reportService = servicesFactory.reportService

    private val userService = servicesFactory.userService
    private val projectService = servicesFactory.projectService
    private val peopleService = servicesFactory.peopleService

    /**
     * Changed by startActivity and stopActivity. After the activation timer has expired, offer
     * failures are reported and the search restarted only while this is true.
     */
    internal var isApplicationForeground = true

    /**
     * Clears every per-user piece of experiment state before reloading for the new user: it stops
     * the activation timer, resets the stop flag, and clears audience marks, markers, processed
     * lists and the active experiment. If a marker loads afterwards, the experiment is resumed. If
     * the user had an involved group, its parameters are cleared and the listener is told of the
     * change before the search starts, so it stops using the old group's values.
     */
    private fun changeUser(user: User) {
        taskService.activationTask.stopTask()

        isABLogicStopped = false

        suitableExpService.removeAudienceCheckMarks()
        eventController.setExperimentMarker(null)
        eventController.setEventProvider(null)
        involvedExpService.cacheExperimentMarker(null)
        suitableExpService.clearTemporaryProcessedExperiments()
        involvedExpService.stopActiveExperiment()
        remoteConfigService.createExperimentState()
        suitableExpService.resetAudienceState()

        // Runs after the reset so that expired experiments are deleted and a fresh config request
        // is sent before any marker lookup or search.
        configActualization()
        val expMarker = involvedExpService.tryLoadExperimentMarker()
        if (expMarker != null) {
            tryActivateExperiment(expMarker)
        } else {
            if (involvedExpService.isUserHasInvolvedGroup(user)) {
                userConfigService.clearRemoteConfigParameters()
                remoteConfigListener?.onPrepareToChange()
                remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Success)
                startSearchExperiment()
            } else {
                startSearchExperiment()
            }
        }
    }

    /**
     * True while the config timer is still running, or when holdUpTime is 0.0, meaning no time
     * limit was set. In either case a config result may still be reported as received.
     */
    private fun checkConfigTaskValid(): Boolean {
        return taskService.configTask.isTimeoutValid() || taskService.configTask.holdUpTime == 0.0
    }

    private fun configActualization() {
        remoteConfigService.deleteExpiredExperiments()

        updateAudienceState(null)

        abTestConfigService.receiveABConfig()
        // The timer is launched only if it is not already running and has a positive hold-up time.
        // With holdUpTime 0.0 this path never stops the logic. On expiry, the logic stops and the
        // listener receives Failure.
        if (!taskService.configTask.isTimeoutValid() && taskService.configTask.holdUpTime > 0.0) {
            taskService.configTask.launchTask {
                isABLogicStopped = true
                remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Failure)
                Logger.debug("[A/B-Test Module] ABTestLogic is stopped, because a config timer is expired")
            }
        }
    }

    /**
     * Reports receipt only when no marker is stored, because tryActivateExperiment reports Success
     * itself for a stored marker. It also reports only while the config window is still open. The
     * timer is stopped first so that its expiry cannot later send Failure as well.
     */
    internal fun configReceivedNotification(isConfigEmpty: Boolean) {
        if (involvedExpService.tryLoadExperimentMarker() == null && checkConfigTaskValid()) {
            taskService.configTask.stopTask()
            remoteConfigListener?.onReceived(
                when (isConfigEmpty) {
                    true -> DTDRemoteConfigReceiveResult.Empty
                    else -> DTDRemoteConfigReceiveResult.Success
                }
            )
        }
    }

    override fun getConfig(): Map<String, Any?> {
        return userConfigService.getUserConfig()
    }

    /**
     * Handles the three outcomes of an offer request: a response, a lost connection or a user
     * change during the request. The first two run through QueueManager.runIncoming.
     */
    private fun offerCallBacks() {
        abTestConfigService.setOfferUpdate { involvedExperiments, suitableExper ->
            QueueManager.runIncoming {
                // An empty list means the server refused. These experiments are marked refused
                // through remoteConfigService, whereas the timeout branches below only mark them
                // processed in suitableExpService.
                if (involvedExperiments.isEmpty()) {
                    val exception = Exception("[A/B-Test Module] Server refused to conduct the experiment")
                    remoteConfigListener?.onChanged(
                        DTDRemoteConfigChangeResult.Failure,
                        exception
                    )

                    taskService.activationTask.stopTask()
                    remoteConfigService.markAsRefused(suitableExper.suitableExperiments)
                    restartSearchExperiment()
                    Logger.error("[A/B-Test Module] Suitable experiments [${suitableExper.suitableExperiments}] marked as refused")
                } else {
                    // An offer is accepted only while the activation timer is still running, and
                    // only the first involved experiment is used. Its marker is cached but not yet
                    // activated; activation happens in tryStartInvolvedExperiment.
                    if (taskService.activationTask.isTimeoutValid()) {
                        val involvedExperiment =
                            involvedExperiments.getOrNull(0)
                        if (involvedExperiment != null) {
                            val expMarker =
                                ExperimentMarker(
                                    involvedExperiment.id,
                                    involvedExperiment.group
                                )

                            Logger.info("[A/B-Test Module] Offer accept experiment id:[${involvedExperiment.id}] group:[${involvedExperiment.group}]")

                            involvedExpService.cacheExperimentMarker(expMarker)
                            tryIntersectionParameters(expMarker)
                        }
                    } else if (isApplicationForeground) {
                        val exception =
                            Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${taskService.activationTask.holdUpTime} seconds")
                        remoteConfigListener?.onChanged(
                            DTDRemoteConfigChangeResult.Failure,
                            exception
                        )
                        suitableExpService.markAsProcessed(suitableExper.suitableExperiments)
                        Logger.info("[A/B-Test Module] Suitable experiments [${suitableExper.suitableExperiments}] marked as refused")
                        restartSearchExperiment()
                    }
                }
            }
        }
        // Does nothing if no suitable experiments are pending. While the timer is running it
        // re-sends the offer request; after it has expired, it fails the same way as a late offer.
        abTestConfigService.setOfferNoConnection {
            QueueManager.runIncoming {
                val suitableExperiments = suitableExpService.suitableExperiments
                if (suitableExperiments.isNotEmpty()) {
                    if (taskService.activationTask.isTimeoutValid()) {
                        abTestConfigService.receiveAbBackendOffers()
                    } else if (isApplicationForeground) {
                        val exception =
                            Exception("[A/B-Test Module] Offer from eltenix not received within the allotted ${taskService.activationTask.holdUpTime} seconds")
                        remoteConfigListener?.onChanged(
                            DTDRemoteConfigChangeResult.Failure,
                            exception
                        )
                        suitableExpService.markAsProcessed(suitableExperiments)
                        Logger.info("[A/B-Test Module] Suitable experiments [$suitableExperiments] marked as refused")
                        restartSearchExperiment()
                    }
                }
            }
        }
        // Reports the failure only if no marker is stored, so an experiment that is already
        // involved is left untouched.
        abTestConfigService.setOfferUserChanged {
            if (involvedExpService.tryLoadExperimentMarker() == null) {
                Logger.error("", it)
                remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, it)
                restartSearchExperiment()
            }
        }
    }

    /**
     * Registers every handler, so the results of requests sent later by startAbTestLogic and
     * changeUser come back to this class.
     */
    override fun prepareCallbacks() {
        userService.turnOnIdsRequest()

        prepareBackendCallBacks()
        offerCallBacks()
        servicesCallBacks()
    }

    private fun prepareBackendCallBacks() {
        // The config counts as empty only when it has no experiments and none are active. For
        // example, an empty experiment list while one experiment is active is reported as Success.
        abTestConfigService.setConfigUpdate { remoteConfig ->
            QueueManager.runIncoming {
                configReceivedNotification(
                    remoteConfig.abExperiments.isEmpty() && !suitableExpService.hasActiveExperiments()
                )
                taskService.configTask.stopTask()
                val currentAbTestsProjectVersion = remoteConfigService.getAbTestsProjectVersion()
                val hasTestingExp = remoteConfig.abExperiments.find { it.isTesting() } != null
                // The config is applied on first load, when no version is stored, when the version
                // differs, or when any experiment is testing. For example, stored version 5 with
                // remote version 5 and no testing experiment is skipped; remote version 6 is
                // applied.
                if (currentAbTestsProjectVersion != null) {
                    if (currentAbTestsProjectVersion != remoteConfig.version || hasTestingExp) {
                        remoteConfigService.applyRemoteConfig(remoteConfig)
                        remoteConfigService.applyExperiments(remoteConfig.abExperiments)
                    }
                } else {
                    remoteConfigService.applyRemoteConfig(remoteConfig)
                    remoteConfigService.applyExperiments(remoteConfig.abExperiments)
                }

                // Experiment state and audience are rebuilt even when the config was skipped, and
                // the search runs only if no marker is stored.
                remoteConfigService.createExperimentState()

                updateAudienceState(null)

                if (involvedExpService.tryLoadExperimentMarker() == null) {
                    searchSuitableExperiment(null)
                }
            }
        }
        // Fills in firstVersion from the current app version when the backend omits it, before the
        // audience is evaluated.
        abTestConfigService.setOnBackendUserDataUpdate {
            if (it.firstVersion == null) {
                it.firstVersion = projectService.getAppData().appVersion
            }

            updateAudienceState(it)

            if (involvedExpService.tryLoadExperimentMarker() == null) {
                searchSuitableExperiment(null)
            }
        }
    }

    /**
     * An involved marker takes priority. Otherwise, pending suitable experiments whose offer is
     * outstanding are cancelled. Either way, they are marked processed and the search restarts.
     */
    override fun resetConfig() {
        val involvedExperiment = involvedExpService.tryLoadExperimentMarker()
        val suitableExperiments = suitableExpService.suitableExperiments

        when {
            involvedExperiment != null -> {
                stopAndRestart(listOf(involvedExperiment.idKey))
                Logger.warning("[A/B-Test Module] Involved experiment [${involvedExperiment.idKey}] canceled!")
            }

            suitableExperiments.isNotEmpty() -> {
                stopAndRestart(suitableExperiments)
                Logger.warning("[A/B-Test Module] Offer request aborted, suitable experiments [$suitableExperiments] canceled!")
            }

            else -> Logger.warning("[A/B-Test Module] Unable to reset configuration, no suitable experiment found")
        }
    }

    /**
     * The marker is cleared before the event provider is installed, because
     * searchSuitableExperiment does nothing while a marked experiment is found. Report sending,
     * which the search paused, is then resumed.
     */
    internal fun restartSearchExperiment() {
        userConfigService.clearRemoteConfigParameters()
        involvedExpService.clearExperimentMarker()
        eventController.setEventProvider {
            searchSuitableExperiment(it)
        }
        startReportSending()
    }

    /**
     * Runs only when the logic is not stopped and no marked experiment exists. Only a match found
     * while report sending is enabled leads to an offer request; otherwise nothing changes.
     */
    internal fun searchSuitableExperiment(eventObject: EventObject?) {
        if (!isABLogicStopped && !involvedExpService.isMarkedExperimentFound()) {

            val suitableExperiments = suitableExpService.searchSuitableExperiments(eventObject)
            if (eventController.isReportSendingEnable() && suitableExperiments.isNotEmpty()) {
                Logger.info("[A/B-Test Module] Suitable experiment is found!")

                // The event that triggered the match is passed to freezeEvent before the buffer is
                // flushed; startReportSending later clears it.
                if (eventObject != null) {
                    eventController.freezeEvent(eventObject)
                }
                reportService.sendBufferedEvents()

                eventController.stopReportSending()
                // Removing the provider stops any further searches while the offer is pending.
                eventController.setEventProvider(null)

                suitableExpService.addSuitableExperiments(suitableExperiments)

                // If the config window is still open, finding a match counts as the config being
                // received, so Success is reported here.
                if (taskService.configTask.isTimeoutValid()) {
                    taskService.configTask.stopTask()
                    remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
                }

                remoteConfigListener?.onPrepareToChange()

                // If no offer is accepted, or the app does not start the experiment before the
                // timer expires, the cached marker (if any) is marked processed and the search
                // restarts.
                taskService.activationTask.launchTask {
                    val involvedExperiment = involvedExpService.tryLoadExperimentMarker()
                    if (involvedExperiment != null) {
                        suitableExpService.markAsProcessed(listOf(involvedExperiment.idKey))
                        Logger.warning("[A/B-Test Module] Involved experiment [${involvedExperiment.idKey}] was cancelled.\n\tReason: time is over")
                    }

                    restartSearchExperiment()
                }

                // The request is sent last, after the timer is running, because the offer handler
                // checks that timer to decide whether to accept.
                abTestConfigService.receiveAbBackendOffers()
            }
        }
    }

    /**
     * A change in level or people card re-evaluates the audience and searches again. A user change
     * is handled only when a listener is set and the project counts users.
     */
    private fun servicesCallBacks() {
        userService.setLevelIsChanged {
            updateAudienceState(null)
            searchSuitableExperiment(null)
        }
        userService.setUsersIdsForDelete {
            remoteConfigService.deleteInactiveExperimentsState(it)
        }
        peopleService.setPeopleCardIsChanged {
            updateAudienceState(null)
            searchSuitableExperiment(null)
        }
        userService.setUserIsChanged { prevUser ->
            if (remoteConfigListener != null && projectService.isUserCounting()) {
                remoteConfigListener?.let {
                    changeUser(prevUser)
                }
            }
        }
    }

    /**
     * Entry point after prepareCallbacks. A stored marker for a testing experiment that is not
     * cached is refused and cleared, and the search starts fresh. Any other stored marker is
     * resumed.
     */
    override fun startAbTestLogic() {
        configActualization()
        val expMarker = involvedExpService.tryLoadExperimentMarker()
        when {
            expMarker == null -> startSearchExperiment()
            else -> {
                val involvedExpKey = expMarker.idKey
                val testingExpIsCached = involvedExpService.isNeedCacheTestingExperiment()

                when {
                    involvedExpService.isExperimentTesting(involvedExpKey) && !testingExpIsCached -> {
                        remoteConfigService.markAsRefused(listOf(involvedExpKey))
                        involvedExpService.clearExperimentMarker()
                        startSearchExperiment()
                    }

                    else -> tryActivateExperiment(expMarker)
                }
            }
        }
    }

    /**
     * Clears the frozen event first, then resumes sending and flushes whatever was buffered while
     * sending was paused.
     */
    private fun startReportSending() {
        eventController.clearFreezedEvent()
        eventController.startReportSending()
        reportService.sendBufferedEvents()
    }

    /**
     * Searches once with no event, using the audience alone, then installs the provider so that
     * every later event triggers a search.
     */
    private fun startSearchExperiment() {
        searchSuitableExperiment(null)
        eventController.setEventProvider {
            searchSuitableExperiment(it)
        }
    }

    /**
     * Installs the provider only if none is set and no marked experiment exists, so an existing
     * provider is never replaced.
     */
    override fun startActivity() {
        isApplicationForeground = true
        if (!involvedExpService.isMarkedExperimentFound() && eventController.getEventProvider() == null) {
            eventController.setEventProvider {
                searchSuitableExperiment(it)
            }
        }
    }

    /**
     * If an offer or activation is pending, the wait is aborted: the timer stops, reports resume,
     * parameters are cleared and suitable experiments are marked processed. Failure is reported
     * only if no marker was cached yet. The provider is removed in every case, so no searching
     * happens in the background.
     */
    override fun stopActivity() {
        isApplicationForeground = false

        if (taskService.activationTask.isTimeoutValid()) {
            taskService.activationTask.stopTask()
            startReportSending()
            userConfigService.clearRemoteConfigParameters()
            suitableExpService.markAsProcessed(suitableExpService.suitableExperiments)
            if (involvedExpService.getCacheExperimentMarker() == null) {
                remoteConfigListener?.onChanged(
                    DTDRemoteConfigChangeResult.Failure,
                    Exception("[A/B-Test Module] Offer refused, because application enter background")
                )
            }
            involvedExpService.clearExperimentMarker()
        }
        eventController.setEventProvider(null)
    }

    /**
     * Stops the activation timer before marking, so its expiry callback cannot run a second
     * restart.
     */
    private fun stopAndRestart(involvedExpKey: List<Long>) {
        taskService.activationTask.stopTask()

        suitableExpService.markAsProcessed(involvedExpKey)
        eventController.setExperimentMarker(null)
        restartSearchExperiment()
    }

    /**
     * Resumes a stored marker. Reports are paused and the config timer is stopped, because receipt
     * is reported here as Success. The activation timer bounds how long the app has to start the
     * experiment.
     */
    private fun tryActivateExperiment(expMarker: ExperimentMarker) {
        eventController.stopReportSending()
        taskService.configTask.stopTask()

        taskService.activationTask.launchTask {
            val involvedExperiment = involvedExpService.tryLoadExperimentMarker()
            if (involvedExperiment != null) {
                Logger.error("[A/B-Test Module]" + " Involved experiment [${involvedExperiment.idKey}] was cancelled.\n\tReason: time is over")
                suitableExpService.markAsProcessed(listOf(involvedExperiment.idKey))
            } else {
                Logger.error("[A/B-Test Module]" + " Init activation task error: involved experiment is loose")
            }

            restartSearchExperiment()
        }

        remoteConfigListener?.onReceived(DTDRemoteConfigReceiveResult.Success)
        remoteConfigListener?.onPrepareToChange()

        tryIntersectionParameters(expMarker)
    }

    /**
     * Requires a cached marker that is not already active. The timer is stopped first so that its
     * expiry cannot restart the search. The loaded marker is then attached to events and reporting
     * resumes, with no provider set.
     */
    override fun tryStartInvolvedExperiment() {
        if (involvedExpService.getCacheExperimentMarker() == null) {
            Logger.warning("[A/B-Test Module] Current user is not involved into the experiment")
            return
        }
        if (involvedExpService.isActiveExperimentStarted()) {
            Logger.warning("[A/B-Test Module] Involved experiment is already active")
            return
        }

        taskService.activationTask.stopTask()
        involvedExpService.startActiveExperiment()
        involvedExpService.activateExperimentMarker()
        val expMarker = involvedExpService.tryLoadExperimentMarker()
        eventController.setExperimentMarker(expMarker)
        eventController.setEventProvider(null)
        startReportSending()
    }

    /**
     * Succeeds when toRemoteConfigParameters returns true. On false, the experiment is marked
     * processed and the search restarts before Failure is sent.
     */
    internal fun tryIntersectionParameters(expMarker: ExperimentMarker) {
        if (userConfigService.toRemoteConfigParameters(expMarker)) {
            remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Success)
        } else {
            val exception =
                Exception("[A/B-Test Module] Involved experiment [${expMarker.idKey}] was cancelled.\n\tReason: remote configuration intersection error")
            stopAndRestart(listOf(expMarker.idKey))
            remoteConfigListener?.onChanged(DTDRemoteConfigChangeResult.Failure, exception)
        }
    }

    /**
     * Does nothing while the logic is stopped. country comes from stored user properties and may
     * be null. Old audience marks are removed before the new state is evaluated, together with
     * optional backend userData.
     */
    internal fun updateAudienceState(userData: UserData?) {
        if (isABLogicStopped) {
            return
        }

        val level = userService.getUserLevel()
        val params = peopleService.getParameters(true)
        val people = People(level, 0, params)

        val screenInches = projectService.getDeviceResolution().screenInches
        val deviceLocale = projectService.getDeviceConstants().language
        val country = remoteConfigService.getUserProperties()?.country
        val audienceLocalData = AudienceLocalData(screenInches, country, deviceLocale, userLevel = userService.getUserLevel())

        suitableExpService.removeAudienceCheckMarks()
        suitableExpService.updateActiveAudienceState(audienceLocalData, people, userData)
    }
}
