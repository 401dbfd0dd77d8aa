/*
 * Turns the public analytics API into queued domain events and manages the session, tracking and
 * user-switch lifecycle around them. Most event methods read activityService.sessionId, build an
 * event from it plus userService's level and inProgressData, and hand it to
 * eventsService.addEvent; reportService.sendBufferedEvents then dispatches the buffer, usually
 * right after peopleService.generatePeopleEvent so the people data joins the same batch. Shared
 * state lives in the services (projectService.trackingAvailable, the active user and level, the
 * session id) plus the local started flag. prepareCallBacks installs the handlers that timers,
 * config updates, report sends and people-card changes invoke. tryStartSDK or
 * setTrackingAvailability(true) runs startSDK.
 */
package com.eltenix.analytics.internal.modues.analytics

import android.content.Context

import com.eltenix.analytics.external.DTDTrackingStatus
import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.external.analytics.getAccrualType
import com.eltenix.analytics.internal.core.IServicesFactory
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.AdImpression
import com.eltenix.analytics.internal.domain.events.Alive
import com.eltenix.analytics.internal.domain.events.CurrentBalance
import com.eltenix.analytics.internal.domain.events.DeviceInfo
import com.eltenix.analytics.internal.domain.events.LevelUp
import com.eltenix.analytics.internal.domain.events.Referral
import com.eltenix.analytics.internal.domain.events.TrackingStatus
import com.eltenix.analytics.internal.domain.events.correncyPayment.VirtualCurrencyPayment
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrual
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResourceType
import com.eltenix.analytics.internal.domain.events.customEvent.CustomEvent
import com.eltenix.analytics.internal.domain.events.progressionEvent.Location
import com.eltenix.analytics.internal.domain.events.progressionEvent.ProgressionEvent
import com.eltenix.analytics.internal.domain.events.progressionEvent.ProgressionParameter
import com.eltenix.analytics.internal.domain.events.session.SessionStart
import com.eltenix.analytics.internal.domain.events.session.UserEngagement
import com.eltenix.analytics.internal.domain.events.socialNetwork.SocialConnect
import com.eltenix.analytics.internal.domain.events.socialNetwork.SocialPost
import com.eltenix.analytics.internal.domain.events.tutorial.Tutorial
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.utils.IService
import com.eltenix.analytics.internal.utils.Service
import com.eltenix.analytics.internal.validator.Validator
import kotlin.math.ceil

/**
 * Calls that need a session silently do nothing when activityService.sessionId is null, so events
 * reported before startActivity or after stopActivity are dropped rather than buffered.
 */
internal class AnalyticsLogic(
    private val servicesFactory: IServicesFactory,
    private val context: Context
) : IAnalyticLogic {

    /**
     * Service references are taken once from the factory at construction; later code uses these
     * fields, except the activity timer callback, which reads servicesFactory.activityService
     * directly.
     */
    private val projectService = servicesFactory.projectService
    private val userService = servicesFactory.userService
    private val activityService = servicesFactory.activityService
    private val analyticsConfigService = servicesFactory.analyticsConfigService
    private val currencyAccrualService = servicesFactory.currencyAccrualService
    private val eventsService = servicesFactory.eventsService
    private val reportService = servicesFactory.reportService
    private val levelResourceService = servicesFactory.levelResourceService
    private val timerService = servicesFactory.timerService
    private val peopleService = servicesFactory.peopleService
    private val subscriptionService = servicesFactory.subscriptionService

    /**
     * The setter also stores the callback on analyticsConfigService, so identifiers delivered by
     * the config service and those pushed by forceUpdate reach the same handler.
     */
    override var onBackendIdentifiersUpdate: ((Long) -> Unit)? = null
        set(value) {
            field = value
            analyticsConfigService.onIdentifiersUpdate = value
        }

    /**
     * Built from the application context rather than the given context; startActivity starts it on
     * every call and stopActivity stops it only when an activity was active.
     */
    private var sessionService: IService = Service(context.applicationContext)

    /**
     * Set only at the end of a full startSDK run; setTrackingAvailability(true) uses it to choose
     * between resuming an already started SDK and starting it from scratch.
     */
    private var started = false

    /**
     * Only state transitions act: Enable turns tracking on only if it was off, and Disable only if
     * it was on. Unlike setTrackingAvailability(false), disabling here neither stops the activity
     * nor dispatches anything; it clears stored data, stops timers and invalidates backend ids.
     * The current level is applied whatever the tracking state.
     */
    override fun applyAnalyticsConfiguration(validConfiguration: DTDAnalyticsConfiguration) {
        if (!projectService.trackingAvailable && validConfiguration.trackingAvailability === DTDTrackingStatus.Enable) {
            projectService.trackingAvailable = true
            eventsService.addEvent(TrackingStatus(true))
        }
        if (projectService.trackingAvailable && validConfiguration.trackingAvailability === DTDTrackingStatus.Disable) {
            removeEventsAndResources()
            timerService.stopTimers()
            projectService.trackingAvailable = false
            analyticsConfigService.invalidateUserBackendIds()
        }
        validConfiguration.currentLevel?.let {
            setCurrentLevel(it.toInt())
        }
    }

    /**
     * One accrual is recorded twice: as a level resource, which later fills LevelUp's spent,
     * earned and bought, and as an accrual resource, which later becomes a CurrencyAccrual event.
     * No session is needed, because nothing is sent here.
     */
    override fun currencyAccrual(
        currencyName: String,
        amount: Int,
        source: String,
        accrualType: DTDAccrualType
    ) {
        levelResourceService.addLevelResource(
            LevelResource(
                levelResourceType = LevelResourceType.fromLong(accrualType.getValue()),
                currencyName = currencyName,
                amount = amount.toLong()
            )
        )
        currencyAccrualService.addCurrencyAccrual(
            CurrencyAccrualResource(
                type = getAccrualType(accrualType.getValue()),
                currencyName = currencyName,
                amount = amount.toLong(),
                source = source
            )
        )
    }

    /**
     * Missing UTM keys become null fields. The sent flag is set only when a session exists, so a
     * call made without a session leaves the flag false and a later call can still send the
     * referral.
     */
    override fun referrer(utmData: MutableMap<DTDReferralProperty, String>) {
        if (projectService.isRefererSent) {
            Logger.info("The referrer has been sent")
            return
        }
        activityService.sessionId?.let { sessionId ->
            val referral: Referral = Referral(
                sessionId = sessionId,
                source = utmData[DTDReferralProperty.Source],
                campaign = utmData[DTDReferralProperty.Campaign],
                content = utmData[DTDReferralProperty.Content],
                medium = utmData[DTDReferralProperty.Medium],
                term = utmData[DTDReferralProperty.Term]
            )
            eventsService.addEvent(referral)
            // The people event is generated without sending so that it travels in the same flush
            // as the referral.
            peopleService.generatePeopleEvent(needSend = false)
            reportService.sendBufferedEvents()
            projectService.isRefererSent = true
        }
    }

    override fun customEvent(eventName: String, parameters: Map<String, Any>) {
        activityService.sessionId?.let { sessionId ->
            val userLevel = userService.userLevel
            val customEvent: CustomEvent = CustomEvent(
                userLevel = userLevel,
                sessionId = sessionId,
                eventName = eventName,
                parameters = parameters,
                inProgress= userService.inProgressData
            )
            eventsService.addEvent(customEvent)
        }
    }

    /**
     * Building the amount map also stores each entry as a Spent level resource. For resources
     * {"gold": 5}, that records a Spent LevelResource of gold 5 and puts gold to 5L in the event
     * map; realAmount holds the separate amount argument.
     */
    override fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        amount: Int,
        resources: Map<String, Int>
    ) {
        activityService.sessionId?.let { sessionId ->
            val userLevel = userService.userLevel
            eventsService.addEvent(
                VirtualCurrencyPayment(
                    userLevel = userLevel,
                    sessionId = sessionId,
                    realAmount = amount,
                    virtualCurrenciesWithAmount = resources.map { (currencyName, currencyAmount) ->
                        LevelResource(
                            levelResourceType = LevelResourceType.Spent,
                            currencyName = currencyName,
                            amount = currencyAmount.toLong()
                        ).also {
                            levelResourceService.addLevelResource(it)
                        }
                        currencyName to currencyAmount.toLong()
                    }.toMap(),
                    inProgressData = userService.inProgressData,
                    purchaseType = purchaseType,
                    id = purchaseId
                )
            )
        }
    }

    /**
     * Pending currency accrual is flushed first, while userService still holds the old level, so
     * that CurrencyAccrual event is credited to the level being left.
     */
    override fun levelUp(level: Int, balances: Map<String, Long>) {
        activityService.sessionId?.let { sessionId ->
            addCurrencyAccrual()
            val currentUserLevel: Int = userService.userLevel
            val levelUp: LevelUp = LevelUp(
                userLevel = level,
                sessionId = sessionId,
                customParams = balances,
                inProgressData = userService.inProgressData
            )
            // Resource totals are attached only for a step of exactly one level. From level 4,
            // levelUp(5) includes spent, earned and bought, while levelUp(7) or a repeated
            // levelUp(4) sends the event without them.
            if (level == currentUserLevel + 1) {
                val numberOfCurrencies: Long = projectService.numberOfCurrencies
                levelUp.spent = levelResourceService.getSpendResources(numberOfCurrencies)
                levelUp.earned = levelResourceService.getEarnedResources(numberOfCurrencies)
                levelUp.bought = levelResourceService.getBoughtResources(numberOfCurrencies)
            }
            // The aggregation is updated before the new level is stored. Once the batch is
            // flushed, the per-level resources of the active user are cleared so the next level
            // starts from zero.
            userService.resourceAggregation(needAdd = true)
            userService.userLevel = level
            eventsService.addEvent(levelUp)
            peopleService.generatePeopleEvent(needSend = false)
            reportService.sendBufferedEvents()
            levelResourceService.removeResourcesForActiveUser()
            currencyAccrualService.removeResourcesForActiveUser()
        } ?: let {
            if (!projectService.trackingAvailable) {
                userService.userLevel = level
            }
        }
    }

    /**
     * Allowed once per active user until changeCurBalanceSentMark(false) clears the mark, which
     * setUserId does for counted users. The return inside let exits currentBalance itself.
     */
    override fun currentBalance(balances: Map<String, Long>) {
        activityService.sessionId?.let { sessionId ->
            if (userService.isBalanceSentForActiveUser) {
                Logger.warning("The CurrentBalance event is already sent, in this game session")
                return
            }
            val userLevel: Int = userService.userLevel
            val currentLevel: CurrentBalance = CurrentBalance(
                sessionId = sessionId,
                balance = balances,
                userLevel = userLevel
            )
            eventsService.addEvent(currentLevel)
            userService.changeCurBalanceSentMark(true)
        }
    }

    /**
     * Each tutorial step is sent once per user: the step is marked only after its event is queued,
     * so a repeated step number reaches the warning path.
     */
    override fun tutorial(progress: Int) {
        val sessionId = activityService.sessionId
        if (sessionId != null && !userService.isTutorialStepMarked(progress)) {
            val tutorial: Tutorial = Tutorial(
                userLevel = userService.userLevel,
                sessionId = sessionId,
                tutorialStep = progress,
                inProgressData = userService.inProgressData
            )
            eventsService.addEvent(tutorial)
            userService.markTutorialStep(step = progress)
            return
        }
        // Reached both when no session exists and when the step was already marked.
        Logger.warning("Tutorial step [$progress] is already used")
    }

    override fun socialNetworkConnect(socialNetwork: String) {
        activityService.sessionId?.let { sessionId ->
            val userLevel = userService.userLevel
            val socialConnect: SocialConnect = SocialConnect(
                userLevel = userLevel,
                sessionId = sessionId,
                network = socialNetwork,
                inProgressData = userService.inProgressData
            )
            eventsService.addEvent(socialConnect)
        }
    }

    override fun socialNetworkPost(socialNetwork: String, reason: String) {
        activityService.sessionId?.let { sessionId ->
            val userLevel = userService.userLevel
            // The reason argument is sent as the post's type field.
            val socialConnect: SocialPost = SocialPost(
                userLevel = userLevel,
                sessionId = sessionId,
                network = socialNetwork,
                type = reason,
                inProgressData = userService.inProgressData
            )
            eventsService.addEvent(socialConnect)
        }
    }

    /**
     * The source field is always the literal "sdk", while currency code and placement may be null
     * and are passed through as given.
     */
    override fun adImpression(
        network: String,
        revenue: Double,
        currencyCode: String?,
        placement: String?
    ) {
        activityService.sessionId?.let { sessionId ->
            val adImpression: AdImpression = AdImpression(
                sessionId = sessionId,
                adPlatform = network,
                revenue = revenue,
                source = "sdk",
                currencyCode = currencyCode,
                adPlacementName = placement,
                inProgressData = userService.inProgressData
            )
            eventsService.addEvent(adImpression)
        }
    }

    /**
     * Only records the active location; nothing is queued until finishProgressionEvent. The
     * location's timestamp is later used to compute a missing duration.
     */
    override fun startProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters) {
        val location: Location = Location(
            name = eventName,
            source = parameters.source,
            difficulty = parameters.difficulty
        )
        userService.activateLocation(location = location)
    }

    /**
     * Finishing needs a stored location whose name matches eventName; otherwise it warns and keeps
     * the stored location. With no session the location is also kept and no event is queued.
     */
    override fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters) {
        val currentLocation: Location = userService.location ?: run {
            Logger.warning(
                "Progression event can't be finished!\n\tDoesn't have any started progression events"
            )
            return
        }
        if (currentLocation.name != eventName) {
            Logger.warning(
                "Progression event can't be finished!\n\tStarted progression event name is [${currentLocation.name}]\n\tCurrent event name is [${eventName}]"
            )
            return
        }
        activityService.sessionId?.let { sessionId ->
            val currentTimeMillis: Long = System.currentTimeMillis()
            var duration: Int = parameters.duration
            // A zero or negative supplied duration is replaced by elapsed whole seconds, rounded
            // up. For example, 2,500 ms since the location's timestamp gives ceil(2.5) = 3.
            if (duration <= 0) {
                duration =
                    ceil((currentTimeMillis - currentLocation.timestamp).toDouble() / 1000).toInt()
            }
            val parameter: ProgressionParameter =
                ProgressionParameter(
                    successfulCompletion = parameters.successfulCompletion,
                    duration = if (duration == 0) null else duration,
                    difficulty = currentLocation.difficulty,
                    source = currentLocation.source
                )
            val userLevel: Int = userService.userLevel
            eventsService.addEvent(
                ProgressionEvent(
                    sessionId = sessionId,
                    userLevel = userLevel,
                    eventName = eventName,
                    parameter = parameter,
                    spent = parameters.spent,
                    earned = parameters.earned
                )
            )
            peopleService.generatePeopleEvent(needSend = false)
            reportService.sendBufferedEvents()
            // Only the location is cleared here; in-progress data is left in place, unlike the
            // user-switch paths, which pass true.
            userService.clearLocation(needClearInProgress = false)
            Logger.info("The ProgressionEvent: [$eventName] is finished")
        }
    }

    /**
     * Emits one CurrencyAccrual per stored user that has both a session id and a last-created
     * accrual time, stamped with that time. Users are ordered by ascending session id, with null
     * ids sorted last, though those are skipped anyway.
     */
    private fun addSavedCurrencyAccrualResources() {
        val sortedUsers: List<User> = userService.allUsers.sortedBy { it.sessionId ?: Long.MAX_VALUE }
        sortedUsers.forEach { user: User ->
            user.sessionId?.let { sessionId ->
                currencyAccrualService.getLastCreatedTime(user)?.let { create ->
                    prepareCurrencyAccrualEvent(sessionId, user.level, create, user)
                }
            }
        }
    }

    /**
     * Does nothing without a session or without pending accrual resources for the active user.
     */
    private fun addCurrencyAccrual() {
        activityService.sessionId?.let { sessionId ->
            if (currencyAccrualService.isContainsCurrencyAccrual) {
                val userLevel: Int = userService.userLevel
                prepareCurrencyAccrualEvent(sessionId, userLevel)
            }
        }
    }

    /**
     * A null user means the active user: the event goes to the default queue and the active user's
     * accrual resources are removed. Otherwise it is queued for that user and only that user's
     * resources are removed. A null timestamp keeps the event's own timestamp.
     */
    private fun prepareCurrencyAccrualEvent(
        sessionId: Long,
        userLevel: Int,
        timestamp: Long? = null,
        user: User? = null
    ) {
        val numberOfCurrencies: Long = projectService.numberOfCurrencies
        val earnedResources: MutableMap<String, MutableMap<String, Long>> =
            currencyAccrualService.getEarnedResources(
                totalAmountOfCurrencies = numberOfCurrencies,
                user = user
            )
        val boughtResources: MutableMap<String, MutableMap<String, Long>> =
            currencyAccrualService.getBoughtResources(
                totalAmountOfCurrencies = numberOfCurrencies,
                user = user
            )
        val currencyAccrual: CurrencyAccrual =
            CurrencyAccrual(userLevel, boughtResources, earnedResources, sessionId)
        timestamp?.let {
            currencyAccrual.timestamp = it
        }
        user?.let {

            eventsService.addEvent(currencyAccrual, it)
            currencyAccrualService.removeResources(user)
        } ?: let {

            eventsService.addEvent(currencyAccrual)
            currencyAccrualService.removeResourcesForActiveUser()
        }
    }

    private fun prepareConfigCallback() {
        // Config updates are applied on the incoming queue. The history-reset decision is taken
        // from the incoming config before applyConfig stores it, and the mark is reset after
        // inactive users are removed; timers are reset last so they pick up the new settings.
        analyticsConfigService.onSdkConfigUpdate = {
            QueueManager.runIncoming {
                val needResetHistory = subscriptionService.isHistoryNeedReset(it)
                projectService.applyConfig(it)
                if (projectService.checkIfNeedRemoveUsersData()) {
                    removeInactiveUsers()
                }
                if (needResetHistory) {
                    subscriptionService.resetHistoryMark()
                }
                timerService.resetTimers()
            }
        }
    }

    private fun prepareTimersCallback() {
        // Timer ticks push their work onto QueueManager.runIncoming; the alive tick does so inside
        // sendAlive.
        timerService.onAliveTimerTick = {
            sendAlive()
        }
        timerService.onCurrencyAccrualTimerTick = {
            QueueManager.runIncoming {
                Logger.debug("Currency accrual timer tick")
                addCurrencyAccrual()
            }
        }
        timerService.onRequestTimerTick = {
            QueueManager.runIncoming {
                peopleService.generatePeopleEvent(needSend = false)
                reportService.sendBufferedEvents()
            }
        }
        timerService.onActivityTimerTick = {
            QueueManager.runIncoming {
                servicesFactory.activityService.updateLastBackgroundTime()
            }
        }
        // A full event stack triggers a send directly, without going through the incoming queue.
        eventsService.onFullStackAction = {
            Logger.debug("There are enough events for dispatching")
            reportService.sendBufferedEvents()
        }
    }

    private fun preparePeopleCardCallback() {
        peopleService.onClearedCard = {
            sendBufferedEvents()
        }
        // Filled custom params force a people event with needSend = true before flushing, whereas
        // the cleared-card path uses sendBufferedEvents, which passes false.
        peopleService.onFilledCustomParams = {
            peopleService.generatePeopleEvent(needSend = true)
            reportService.sendBufferedEvents()
        }
    }

    private fun prepareReportSendCallback() {
        // Each report send pushes back the request and alive timers, but only while tracking is on
        // and an activity is active.
        reportService.onReportSendAction = {
            QueueManager.runIncoming {
                if (projectService.trackingAvailable && activityService.isActive) {
                    timerService.resetRequestTimer()
                    timerService.resetAliveTimer()
                }
            }
        }
    }

    /**
     * Installs every service callback this class depends on; until it runs, ticks, config updates
     * and report sends do not reach the handlers above.
     */
    override fun prepareCallBacks() {
        prepareTimersCallback()
        prepareConfigCallback()
        prepareReportSendCallback()
        preparePeopleCardCallback()
    }

    /**
     * Drops queued events, reports and both resource stores while keeping users and their
     * settings.
     */
    private fun removeEventsAndResources() {
        eventsService.removeAllEvents()
        reportService.removeAllReports()
        levelResourceService.removeAllResources()
        currencyAccrualService.removeAllResources()
    }

    /**
     * Refuses to start while an activity is already active. The order matters: saved accruals and
     * device info are queued before startActivity creates the session that sendReferrer needs, and
     * everything is flushed before the config and identifier requests.
     */
    private fun startSDK() {
        if (started) {
            Logger.error("The SDK is already running!")
        }
        if (activityService.isActive) {
            Logger.error("Activity cannot be launched before the SDK starts!")
            return
        }
        addSavedCurrencyAccrualResources()
        sendDeviceInfo()
        startActivity()
        sendReferrer()
        peopleService.generatePeopleEvent(needSend = true)
        reportService.sendBufferedEvents()
        projectService.updateValidator()
        analyticsConfigService.receiveAnalyticsConfig()
        // Backend identifiers are requested when none are stored, a reset is required, or requests
        // are always required; otherwise the stored ones are reported through forceUpdate.
        if (!userService.hasElteNixIds() || userService.needResetElteNixIds() || userService.alwaysNeedRequest()) {
            analyticsConfigService.receiveUserBackendIds()
        } else {
            forceUpdate()
        }
        started = true
    }

    private fun sendDeviceInfo() {
        // Skipped when Validator excludes this event code.
        if (Validator.isExcluded("di", null)) {
            return
        }
        val deviceConstants: DeviceConstants = projectService.deviceConstants
        val deviceResolution: DeviceResolution = projectService.deviceResolution
        val advertisingId: AdvertisingIdResult = projectService.advertisingId
        val deviceIdentifiers: DeviceIdentifiers = projectService.deviceIdentifiers
        var advertisingIdValue: String? = null
        // Limit-ad-tracking defaults to true and the advertising id to null unless an
        // AdvertisingId result is present.
        var isLimitAdTrackingEnabled = true
        if (advertisingId is AdvertisingIdResult.AdvertisingId) {
            isLimitAdTrackingEnabled = advertisingId.isLimitAdTrackingEnabled
            advertisingIdValue = advertisingId.token
        }
        val deviceInfo: DeviceInfo = DeviceInfo(
            deviceConstants.deviceVersionKey,
            deviceConstants.osKey,
            deviceResolution.screenDPI,
            deviceResolution.screenResolution,
            deviceResolution.screenInches,
            deviceConstants.manufacturer,
            deviceConstants.model,
            deviceConstants.timezoneOffset,
            if (deviceConstants.isRooted) 1 else 0,
            isLimitAdTrackingEnabled,
            deviceConstants.userAgent,
            advertisingId = advertisingIdValue,
            ifv = deviceIdentifiers.uuid,
            deviceType = deviceConstants.deviceType
        )
        // Android id and instance id are attached only when the platform owner is not Other.
        if (projectService.deviseOwner != DTDPlatformOwner.Other) {
            deviceInfo.androidId = deviceConstants.androidId
            deviceInfo.instanceId = deviceConstants.odin
        }
        eventsService.addEvent(deviceInfo)
    }

    /**
     * Reports the stored flag synchronously through the handler.
     */
    override fun getTrackingAvailability(completionHandler: (Boolean) -> Unit) {
        completionHandler(projectService.trackingAvailable)
    }

    /**
     * Setting the current value only logs, except that re-enabling still queues
     * TrackingStatus(true). Enabling either resumes a started SDK or runs startSDK. Disabling
     * clears stored data first, so only what stopActivity adds and TrackingStatus(false) remain to
     * flush, and the flag is turned off only after that flush.
     */
    override fun setTrackingAvailability(trackingAvailability: Boolean) {
        if (projectService.trackingAvailable == trackingAvailability) {
            Logger.info("Tracking status is already ${if (trackingAvailability) "Enable" else "Disable"}")
            return if (trackingAvailability) eventsService.addEvent(
                TrackingStatus(
                    trackingAvailability
                )
            ) else Unit
        }
        if (trackingAvailability) {
            projectService.trackingAvailable = trackingAvailability
            eventsService.addEvent(TrackingStatus(true))
            if (started) {
                reportService.sendBufferedEvents()
                startActivity()
                analyticsConfigService.receiveAnalyticsConfig()
                analyticsConfigService.receiveUserBackendIds()
                return
            }
            startSDK()
            return
        } else {
            removeEventsAndResources()
            stopActivity()
            eventsService.addEvent(TrackingStatus(false))
            sendBufferedEvents()
            projectService.trackingAvailable = trackingAvailability
            analyticsConfigService.invalidateUserBackendIds()
            return
        }
    }

    override fun getSDKVersion(completionHandler: (String) -> Unit) {
        completionHandler(projectService.SDKVersion)
    }

    /**
     * An empty string is passed when no active user exists.
     */
    override fun getUserId(completionHandler: (String) -> Unit) {
        userService.activeUserId?.let {
            completionHandler(it)
            return
        }
        completionHandler("")
        return
    }

    /**
     * Nothing happens when there is no active user. isDefaultUser is read here for the old user;
     * after activateUser, the same property at the final check describes the new user.
     */
    override fun setUserId(newUserId: String) {
        userService.activeUserId?.let { activeUserId ->
            if (activeUserId == newUserId) {
                Logger.warning("The current userId is equal to the new userId [$newUserId]!")
                return
            }
            if (newUserId == projectService.deviceIdentifiers.deviceIdentifier) {
                Logger.warning(
                    "The userId matches the deviceId [$newUserId]!\n\tSetting up a userId is not possible"
                )
                return
            }
            val isDefaultUser = userService.isDefaultUser
            // Passing an empty id while already the default user is rejected.
            if (isDefaultUser && newUserId == "") {
                Logger.warning("The current user is already a default user")
                return
            }
            if (!userService.isDefaultUser && projectService.isUserCounting) {
                userService.changeCurBalanceSentMark(hasBalance = false)
            }
            // For a counted, non-default user the switch closes the old user's session, flushing
            // accrual and engagement, and then opens a session for the new user with fresh device
            // info and a cleared location. Otherwise only the active user changes.
            if (!userService.isDefaultUser && projectService.isUserCounting) {
                addCurrencyAccrual()
                stopActivity()
                userService.activateUser(userId = newUserId)
                userService.clearLocation(needClearInProgress = true)
                sendDeviceInfo()
                startActivity()
                reportService.sendBufferedEvents()
            } else {
                userService.activateUser(newUserId)
            }
            Logger.info("The userId [${activeUserId}] changed to [${userService.activeUserId ?: ""}]!")
            if (userService.isDefaultUser) {
                Logger.debug("Default user activated!")
            }
            if (!userService.hasElteNixIds() && projectService.trackingAvailable || userService.alwaysNeedRequest()) {
                analyticsConfigService.receiveUserBackendIds()
            }
        }
    }

    /**
     * The target must exist, and the new id may not equal the device id or the old id. An existing
     * user that already holds toUserId is removed first; if that user was active, fromUser is
     * activated beforehand so an active user remains.
     */
    override fun replaceUserId(fromUserId: String, toUserId: String) {
        val allUsers = userService.allUsers
        val fromUser = allUsers.firstOrNull { it.userId == fromUserId }
        if (fromUser == null) {
            Logger.warning("The userId: [$fromUserId] not found!\n\tReplace not possible!")
            return
        }
        val deviceID = projectService.deviceIdentifiers.deviceIdentifier
        if (toUserId == deviceID) {
            Logger.warning("The toUserId matches the device ID [$deviceID]!\n\tReplace not possible!")
            return
        }
        if (fromUserId == toUserId) {
            Logger.warning("The fromUserId is equal to the toUserId [$toUserId]!\n\tReplace not possible!")
            return
        }
        val oldActiveUserId = userService.activeUserId
        allUsers.firstOrNull { it.userId == toUserId }?.let { duplicateUser ->
            if (oldActiveUserId == toUserId) {
                userService.activateUser(userId = fromUserId)
            }
            removeUser(users = listOf(duplicateUser))
        }
        userService.replaceUserId(user = fromUser, newUserId = toUserId)
        if (!userService.hasElteNixIds() && projectService.trackingAvailable || userService.alwaysNeedRequest()) {
            analyticsConfigService.receiveUserBackendIds()
        }
        // The location and in-progress data are cleared only when the rename changed which user is
        // active.
        if (!userService.isDefaultUser && projectService.isUserCounting && oldActiveUserId != userService.activeUserId) {
            userService.clearLocation(needClearInProgress = true)
        }
        sendDeviceInfo()
        sendBufferedEvents()
        Logger.info("User: [$fromUserId] renamed to [$toUserId]")
    }

    override fun getCurrentLevel(completionHandler: (Int) -> Unit) {
        completionHandler(userService.userLevel)
    }

    /**
     * When the level changes, pending accrual is flushed under the old level, reports are sent,
     * and per-level resources are cleared, with aggregation using needAdd = false, unlike levelUp.
     * Setting the same level only reassigns it and logs.
     */
    override fun setCurrentLevel(currentLevel: Int) {
        val lastUserId = userService.activeUserId
        if (currentLevel != userService.userLevel) {
            addCurrencyAccrual()
            reportService.sendBufferedEvents()
            levelResourceService.removeResourcesForActiveUser()
            userService.resourceAggregation(needAdd = false)
        }
        userService.userLevel = currentLevel
        Logger.info("Set level [$currentLevel] for user [${lastUserId ?: ""}]")
    }

    override fun getDeviceId(completionHandler: (String) -> Unit) {
        completionHandler(projectService.deviceIdentifiers.deviceIdentifier)
    }

    /**
     * Timers start whenever tracking is on and no activity was active, even if
     * activityService.startActivity returns false. SessionStart uses the session id as its
     * timestamp.
     */
    override fun startActivity() {
        sessionService.startSessionService()
        if (activityService.isActive) {
            return
        }
        if (projectService.trackingAvailable) {
            Logger.debug("Start activity")
            if (activityService.startActivity()) {
                activityService.sessionId?.let { sessionId ->
                    val sessionStart = SessionStart(
                        timestamp = sessionId,
                        sessionId = sessionId,
                        userLevel = userService.userLevel,
                        inProgressData = userService.inProgressData
                    )
                    eventsService.addEvent(sessionStart)
                    reportService.sendBufferedEvents()
                }
            }
            timerService.startTimers()
        } else {
            Logger.info(
                "SDK not active!\n\t Tracking status is Disable!"
            )
        }
    }

    /**
     * The session id is read before stopActivity, whose return value is used as the session
     * duration. A duration of zero or less gives no UserEngagement event, but reports are still
     * sent and timers stopped.
     */
    override fun stopActivity() {
        if (activityService.isActive) {
            Logger.debug("Stop activity")
            addCurrencyAccrual()
            peopleService.generatePeopleEvent(needSend = false)
            val sessionId: Long? = activityService.sessionId
            val stopActivity: Long? = activityService.stopActivity()
            if (sessionId != null && stopActivity != null) {
                if (stopActivity > 0L) {
                    val userLevel = userService.userLevel
                    val userEngagement: UserEngagement = UserEngagement(
                        sessionId = sessionId,
                        userLevel = userLevel,
                        sessionDuration = stopActivity,
                        inProgressData = userService.inProgressData
                    )
                    eventsService.addEvent(userEngagement)
                } else {
                    Logger.debug("The user engagement event was not generated, session length is zero")
                }
            }
            reportService.sendBufferedEvents()
            timerService.stopTimers()
            sessionService.stopSessionService()
        }
    }

    private fun sendAlive() {
        // Alive is sent through sendFlashEvent rather than the event buffer, on the incoming
        // queue, unless Validator excludes its event code.
        QueueManager.runIncoming {
            if (Validator.isExcluded("al", null)) {
                return@runIncoming
            }
            activityService.sessionId?.let { sessionId ->
                val alive: Alive = Alive(sessionId = sessionId)
                reportService.sendFlashEvent(alive)
            }
        }
    }

    override fun getObfuscatedAccountId(completionHandler: (String) -> Unit) {
        completionHandler(projectService.obfuscatedAccountId)
    }

    override fun forceUpdate() {
        val deviceIdentifiers = projectService.deviceIdentifiers
        // Identifiers are reported only when valid, so the callback never receives an unset
        // eltenixId.
        if (deviceIdentifiers.isValid) {
            onBackendIdentifiersUpdate?.invoke(deviceIdentifiers.eltenixId)
        }
    }

    /**
     * With tracking disabled, a TrackingStatus(false) flash event is still sent, but startSDK does
     * not run and started stays false.
     */
    override fun tryStartSDK() {
        if (projectService.trackingAvailable) {
            startSDK()
        } else {
            reportService.sendFlashEvent(TrackingStatus(false))
            Logger.info(
                "SDK not active!\n\tTracking status is Disable!"
            )
        }
    }

    /**
     * Generates the people event first so it joins the flushed batch.
     */
    override fun sendBufferedEvents() {
        peopleService.generatePeopleEvent(needSend = false)
        reportService.sendBufferedEvents()
    }

    /**
     * Skipped when Validator excludes the referrer code or a referrer was already sent. The
     * session id is captured now, and the sent flag is set only inside the callback, once referrer
     * data arrives.
     */
    private fun sendReferrer() {
        if (Validator.isExcluded("rf", null) || projectService.isRefererSent) {
            return
        }
        activityService.sessionId?.let { sessionId ->
            projectService.getReferrerData(callback = {
                val referral: Referral = Referral(
                    sessionId = sessionId,
                    encryptedReferrerData = it
                )
                eventsService.addEvent(referral)
                reportService.sendBufferedEvents()
                projectService.isRefererSent = true
            })
        }
    }

    override fun getCustomEventParamsCount(): Int {
        return projectService.paramsCount()
    }

    private fun removeInactiveUsers() {
        removeUser(userService.inactiveUsers)
    }

    /**
     * The id list exists only for the debug log, where a null id appears as an empty string. Each
     * service then purges its own data for the given users.
     */
    private fun removeUser(users: List<User>) {
        if (users.isEmpty()) {
            return
        }
        val removedUserIds: MutableCollection<String> = ArrayList()
        for (user in users) {
            val userId = user.userId ?: ""
            removedUserIds.add(userId)
        }
        Logger.debug("Remove inactive users $removedUserIds")
        userService.removeInactiveUsersData(users)
        eventsService.removeInactiveUsers(users)
        currencyAccrualService.removeInactiveUsers(users)
        levelResourceService.removeInactiveUsers(users)
        reportService.removeInactiveUsers(users)
        peopleService.removeInactiveUsers(users)
    }
}
