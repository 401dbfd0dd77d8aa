/*
 * Routes the public analytics calls to an IAnalytics implementation, which is supplied later
 * through initialize. Each event method passes a block to QueueManager.runIncoming. Inside that
 * block it checks that the logic is present, runs the matching ValidatorRules check, asks
 * Validator.isExcluded, and only then forwards the validated values. When the logic is still null,
 * the call only logs an error, and getters receive a fallback value. The URL accessors and
 * getCustomEventParamsCount run directly, without the queue.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class AnalyticsProxy : IAnalyticsProxy {
    /**
     * Stays null until initialize runs; every queued block reads it at the moment the block
     * executes, not when the public method was called.
     */
    private var analyticsLogic: IAnalytics? = null
    /**
     * Maps app lifecycle changes onto the same queued start/stop path used by startActivity and
     * stopActivity, so background and foreground transitions reach the logic in the queue
     * alongside ordinary calls.
     */
    private val lifecycleListener: ILifecycle = object : ILifecycle {
        override fun onEnterBackground() {
            QueueManager.runIncoming {
                analyticsLogic?.stopActivity()
            }
        }

        override fun onEnterForeground() {
            QueueManager.runIncoming {
                analyticsLogic?.startActivity()
            }
        }
    }

    /**
     * The listener is registered only here, so lifecycle transitions are not forwarded before the
     * first initialize call.
     */
    override fun initialize(analyticsLogic: IAnalytics, lifecycleRepository: ILifecycleRepository) {
        this.analyticsLogic = analyticsLogic
        lifecycleRepository.addLifeCycleListener(lifecycleListener)
    }

    override fun startActivity() = QueueManager.runIncoming {
        analyticsLogic?.startActivity()
    }

    override fun stopActivity() = QueueManager.runIncoming {
        analyticsLogic?.stopActivity()
    }

    /**
     * Despite its name this checks nothing; it only logs the not-initialized error, and callers
     * reach it through the elvis branch when analyticsLogic is null.
     */
    private fun validateInitialization(methodName: String) {
        Logger.error("In the $methodName method an error has occurred: The SDK is not initialized yet!", null)
    }

    override fun levelUp(level: Int, balances: Map<String, Long>) = QueueManager.runIncoming {
        // apply returns its non-null receiver, so the elvis fallback fires only for a missing
        // logic object; a failed validation or an exclusion just ends the block with no error log.
        analyticsLogic?.apply {
            // Validation runs before the exclusion check and works on a fresh mutable copy, so the
            // caller's map is never modified by the validator.
            val validatedBalances = ValidatorRules.validateLevelUp(level, balances.toMutableMap())
            if (!Validator.isExcluded("lu", null) && validatedBalances != null) {
                levelUp(level, validatedBalances)
            }
        } ?: validateInitialization("levelUp")
    }

    override fun tutorial(tutorialStep: Int) = QueueManager.runIncoming {
        analyticsLogic?.apply {
            // return@runIncoming leaves only the queued lambda, which skips the event while still
            // counting as an initialized call.
            val validatedStep = ValidatorRules.validateTutorial(tutorialStep) ?: return@runIncoming
            // Unlike levelUp and currentBalance, this exclusion check is keyed on the validated
            // step value rather than null.
            if (Validator.isExcluded("tr", validatedStep)) return@runIncoming
            tutorial(validatedStep)
        } ?: validateInitialization("tutorial")
    }

    override fun currentBalance(balances: Map<String, Long>) = QueueManager.runIncoming {
        analyticsLogic?.apply {
            val validatedBalances = ValidatorRules.validateCurrentBalance(balances)
            if (!Validator.isExcluded("cb", null) && validatedBalances != null) {
                currentBalance(validatedBalances)
            }
        } ?: validateInitialization("currentBalance")
    }

    override fun currencyAccrual(
        currencyName: String,
        currencyAmount: Int,
        source: String,
        accrualType: DTDAccrualType,
    ) = QueueManager.runIncoming {
        analyticsLogic?.apply {
            val validatedData =
                ValidatorRules.validateCurrencyAccrual(currencyName, currencyAmount, source) ?: return@runIncoming
            // The exclusion lookup receives the caller's raw source, while the forwarded event
            // uses the validated currency name and source together with the unvalidated amount.
            if (Validator.isExcluded("ca", source)) return@runIncoming
            currencyAccrual(validatedData.currencyName, currencyAmount, validatedData.source, accrualType)
        } ?: validateInitialization("currencyAccrual")
    }

    override fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        resources: Map<String, Int>,
    ) = QueueManager.runIncoming {
        analyticsLogic?.apply {
            val validatedData = ValidatorRules.validateVirtualCurrencyPayment(
                purchaseId, purchaseType, purchaseAmount, resources.toMutableMap()
            ) ?: return@runIncoming
            // Exclusion is keyed on the raw purchaseId; only the resources reach the logic in
            // their bounded form.
            if (Validator.isExcluded("vp", purchaseId)) return@runIncoming
            virtualCurrencyPayment(
                validatedData.purchaseId, validatedData.purchaseType, purchaseAmount, validatedData.boundedResources
            )
        } ?: validateInitialization("virtualCurrencyPayment")
    }

    override fun referrer(utmData: Map<DTDReferralProperty, String>) = QueueManager.runIncoming {
        analyticsLogic?.apply {
            val validatedData = ValidatorRules.validateReferrer(utmData) ?: return@runIncoming
            if (Validator.isExcluded("rf", null)) return@runIncoming
            referrer(validatedData)
        } ?: validateInitialization("referrer")
    }

    /**
     * The elvis fallback runs only when analyticsLogic is null. In that case the handler is
     * answered immediately with an empty string and the error is logged afterward, so callers
     * always get exactly one callback.
     */
    override fun getUserId(completionHandler: (String) -> Unit) = QueueManager.runIncoming {
        (analyticsLogic?.getUserId(completionHandler) ?: run {
            completionHandler.invoke("")
            validateInitialization("getUserId")
        })
    }

    override fun getDeviceId(completionHandler: (String) -> Unit) = QueueManager.runIncoming {
        (analyticsLogic?.getDeviceId(completionHandler) ?: run {
            completionHandler.invoke("")
            validateInitialization("getDeviceId")
        })
    }

    override fun sendBufferedEvents() = QueueManager.runIncoming {
        (analyticsLogic?.apply {
            sendBufferedEvents()
        } ?: run {
            validateInitialization("sendBufferedEvents")
        })
    }

    /**
     * When the SDK is not initialized, the handler receives 0.
     */
    override fun getCurrentLevel(completionHandler: (Int) -> Unit) = QueueManager.runIncoming {
        (analyticsLogic?.getCurrentLevel(completionHandler) ?: run {
            completionHandler.invoke(0)
            validateInitialization("getCurrentLevel")
        })
    }

    override fun adImpression(
        network: String,
        revenue: Double,
        placement: String?,
        unit: String?,
    ) = QueueManager.runIncoming {
        analyticsLogic?.apply {
            val validatedData = ValidatorRules.validateAdImpression(
                network, revenue, placement, unit
            ) ?: return@runIncoming

            // Exclusion for ad impressions ignores the network and placement; a single code
            // decides for all impressions.
            if (Validator.isExcluded("adrv", null)) return@runIncoming

            this.adImpression(
                validatedData.network, validatedData.revenue, validatedData.placement, validatedData.unit
            )
        } ?: validateInitialization("adImpression")
    }

    override fun socialNetworkConnect(socialNetwork: String) = QueueManager.runIncoming {
        analyticsLogic?.apply {
            val validatedName =
                ValidatorRules.validateSocialNetworkConnect(socialNetwork) ?: return@runIncoming
            if (Validator.isExcluded("sc", validatedName)) return@runIncoming

            this.socialNetworkConnect(validatedName)
        } ?: validateInitialization("socialNetworkConnect")
    }

    override fun socialNetworkPost(socialNetwork: String, reason: String) =
        QueueManager.runIncoming {
            analyticsLogic?.apply {
                val validatedData = ValidatorRules.validateSocialNetworkPost(
                    socialNetwork, reason
                ) ?: return@runIncoming

                // The whole validated name/reason object is handed to the exclusion check, not
                // just the network name.
                if (Validator.isExcluded("sp", validatedData)) return@runIncoming

                this.socialNetworkPost(validatedData.name, validatedData.reason)
            } ?: validateInitialization("socialNetworkPost")
        }

    override fun startProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters,
    ) = QueueManager.runIncoming {
        analyticsLogic?.apply {
            // Start and finish both use the same exclusion code with the event name, so excluding
            // a progression name suppresses both halves.
            val validatedParams = ValidatorRules.validateStartProgressionEvent(eventName, parameters.clone())
                ?: return@runIncoming

            // The validator gets a clone of the parameters, and the validated result is what gets
            // forwarded, not the caller's object.
            if (Validator.isExcluded("pe", eventName)) return@runIncoming

            this.startProgressionEvent(eventName, validatedParams)
        } ?: validateInitialization("startProgressionEvent")
    }

    override fun finishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters,
    ) =
        QueueManager.runIncoming {
            analyticsLogic?.apply {
                val validatedData =
                    ValidatorRules.validateFinishProgressionEvent(eventName, parameters.clone())
                        ?: return@runIncoming

                if (Validator.isExcluded("pe", eventName)) return@runIncoming

                // The finish event forwards the validator's event name, whereas the start event
                // forwards the caller's eventName unchanged.
                finishProgressionEvent(validatedData.eventName, validatedData.parameters)
            } ?: validateInitialization("finishProgressionEvent")
        }

    override fun customEvent(eventName: String, parameters: Map<String, Any>) =
        QueueManager.runIncoming {
            analyticsLogic?.apply {
                val validatedData =
                    ValidatorRules.validateCustomEvent(eventName, parameters) ?: return@runIncoming

                // Custom events are checked for exclusion by name after validation, so invalid
                // events are rejected before exclusion is consulted.
                if (Validator.isExcluded("ce", eventName)) return@runIncoming

                customEvent(validatedData.name, validatedData.params)
            } ?: validateInitialization("customEvent")
        }

    override fun setCurrentLevel(currentLevel: Int) = QueueManager.runIncoming {
        analyticsLogic?.apply {
            // Accepts levels from 1 to Int.MAX_VALUE - 1. For example, 0 or Int.MAX_VALUE fails
            // the interval check, logs a cancellation notice for SetCurrentLevel, and leaves the
            // stored level untouched.
            if (!Validator.inInterval(
                    "SetCurrentLevel",
                    "The level argument value",
                    currentLevel,
                    1,
                    Int.MAX_VALUE - 1
                )
            ) {
                ValidatorRules.notifyThatMethodExecutionWasCanceled("SetCurrentLevel")
                return@runIncoming
            }

            setCurrentLevel(currentLevel)
        } ?: validateInitialization("setCurrentLevel")
    }

    override fun setUserId(newUserId: String) = QueueManager.runIncoming {
        // let is used instead of apply so the cancellation notice can hang off the validator
        // result: a null from validateUserId logs the cancel message instead of calling setUserId.
        analyticsLogic?.let { logic ->
            ValidatorRules.validateUserId("SetUserId", newUserId)?.let {
                logic.setUserId(it)
            } ?: ValidatorRules.notifyThatMethodExecutionWasCanceled("SetUserId")
        } ?: validateInitialization("SetUserId")
    }

    override fun replaceUserId(fromUserId: String, toUserId: String) =
        QueueManager.runIncoming {
            // validateReplaceUserId returns a pair-like object whose prevUserName and userName are
            // forwarded in that order, old ID first.
            analyticsLogic?.let { logic ->
                ValidatorRules.validateReplaceUserId(
                    "replaceUserId",
                    fromUserId,
                    toUserId
                )?.let {
                    logic.replaceUserId(it.prevUserName, it.userName)
                } ?: ValidatorRules.notifyThatMethodExecutionWasCanceled("replaceUserId")
            } ?: validateInitialization("replaceUserId")
        }

    /**
     * This call performs no validation; the flag reaches the logic as given, or triggers the
     * not-initialized log.
     */
    override fun setTrackingAvailability(available: Boolean) =
        QueueManager.runIncoming {
            analyticsLogic?.let { logic ->
                logic.setTrackingAvailability(available)
            } ?: validateInitialization("setTrackingAvailability")
        }

    override fun getTrackingAvailability(completionHandler: (Boolean) -> Unit) =
        QueueManager.runIncoming {
            // Before initialization, tracking is reported as available (true), not disabled.
            analyticsLogic?.getTrackingAvailability(completionHandler) ?: run {
                completionHandler.invoke(true)
                validateInitialization("getTrackingAvailability")
            }
        }

    /**
     * This and the other three URL accessors bypass the queue and the initialization check,
     * reading and writing the shared API fields directly.
     */
    override fun setCustomUrl(value: String) {
        API.TEST_CUSTOM_URL = value
    }

    override fun getCustomUrl(value: (String) -> Unit) {
        value.invoke(API.TEST_CUSTOM_URL)
    }

    override fun setProxyUrl(value: String) {
        API.TEST_PROXY_URL = value
    }

    override fun getProxyUrl(value: (String) -> Unit) {
        value.invoke(API.TEST_PROXY_URL)
    }

    /**
     * The version is reported as an empty string until the logic exists.
     */
    override fun getSDKVersion(completionHandler: (String) -> Unit) =
        QueueManager.runIncoming {
            analyticsLogic?.getSDKVersion(completionHandler) ?: run {
                completionHandler.invoke("")
                validateInitialization("getSDKVersion")
            }
        }

    /**
     * Uses a block body, so this method returns Unit itself instead of the value of runIncoming;
     * the not-initialized fallback also answers with an empty string.
     */
    override fun getObfuscatedAccountId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            analyticsLogic?.getObfuscatedAccountId(completionHandler) ?: run {
                completionHandler.invoke("")
                validateInitialization("getObfuscatedAccountId")
            }
        }
    }

    /**
     * Runs synchronously. Before initialize it returns the parameter count from a freshly set
     * default configuration instead of failing.
     */
    override fun getCustomEventParamsCount(): Int =
        analyticsLogic?.getCustomEventParamsCount() ?: ConfigEntry.setDefaultConfiguration().getEventParamsCount()
}
