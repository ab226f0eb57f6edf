/*
 * Wraps the app's HTTP calls. Each method splits a full URL into a scheme-and-host base and the
 * rest of the path, builds a Retrofit client that decodes with Utils.gson and uses the RxJava2
 * call adapter, and calls one method of the nested ApiService interface. Callback methods run the
 * request on the io scheduler and observe on the Android main thread. They keep the last emitted
 * body and pass it to the completion only when the stream completes, or pass null or false on
 * error. loadConfig fills Utils.config, which the favourite-team, fan-code, upgrade and deletion
 * methods read their endpoint URLs from, so it must finish before they are called.
 */
package com.solvotia.player

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.solvotia.player.analytics.Analytics
import com.solvotia.player.model.DeleteAccountResponse
import com.solvotia.player.model.KSRequest
import com.solvotia.player.model.UpgradeAccount
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.net.MalformedURLException
import java.net.URL
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Every call builds its own OkHttpClient and Retrofit instance, so no client or connection object
 * is kept between requests; the only fields are TAG and testFailConfig.
 */
object ApiService {

    /**
     * For an object declaration simpleName gives the object's own class name, which every Log.d
     * call here uses as its tag.
     */
    val TAG: String = javaClass.simpleName

    var testFailConfig = 0

    /**
     * Reports through completion whether the config request finished; the decoded Config itself is
     * published only through Utils.config. Callers that later need endpoint URLs should wait for
     * completion(true).
     */
    fun loadConfig(completion: (Boolean) -> Unit) {

        val okHttpClient = OkHttpClient.Builder().build()

        // Unlike the other calls, this one uses the fixed BASE_URL and PATH_CONFIG_URL rather than
        // a URL passed in by the caller.
        val getConfigObservable = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ApiService::class.java).getConfig(PATH_CONFIG_URL)

        // The trace starts before the request is subscribed and is stopped in either the error or
        // the completion callback, so it measures the network call, decoding and the hop to the
        // main thread.
        val trace: Trace = FirebasePerformance.getInstance().newTrace("getAppSettings trace")
        trace.start()

        // Because of observeOn, Utils.config is written on the main thread and the completion is
        // called there too. Readers on that thread therefore see the new config by the time
        // completion(true) runs.
        getConfigObservable
                .doOnSubscribe {}
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            Utils.config = result
                        },
                        { error ->
                            Log.d(TAG, "loadConfig Error: ${error.localizedMessage}")
                            trace.stop()
                            // If the request fails, Utils.config is left as it was, so a config
                            // from an earlier successful load stays in place.
                            completion(false)
                        },
                        {
                            Log.d(TAG, "loadConfig Completed!")

                            trace.stop()
                            // Runs after onNext has stored the result. Retrofit's body Observable
                            // emits once and then completes, so true here means Utils.config holds
                            // the fresh response.
                            completion(true)
                        }
                )
    }

    /**
     * Callback form of the fixtures request. A URL that cannot be parsed makes the URL constructor
     * throw MalformedURLException right away, before any request or completion call.
     */
    fun getFixtures(urlString: String?, completion: (Fixture?) -> Unit) {
        val okHttpClient = OkHttpClient.Builder().build()

        // Retrofit gets the scheme and host as base URL, the rest of the URL as the request path
        val baseUrl = URL(urlString).protocol + "://" + URL(urlString).host
        val path = urlString?.replace(baseUrl, "")

        val getFixtureObservable = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ApiService::class.java).getFixture(path)

        // Holds the body between onNext and onComplete, because the completion is only called from
        // the terminal callbacks.
        var mData: Fixture? = null

        val trace: Trace = FirebasePerformance.getInstance().newTrace("getFixtures trace")
        trace.start()

        getFixtureObservable
                .doOnSubscribe {}
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->

                            result.fixtures?.removeAll { it.type != "fixture" && it.type != "event"  }
                            // Before it is stored, the fixtures list keeps only entries whose type
                            // is fixture or event. For types fixture, result and event, only
                            // fixture and event remain. A null list is skipped by the safe call.
                            mData = result

                        },
                        { error ->
                            Log.d(TAG, "getFixtures Error: ${error.localizedMessage}")
                            trace.stop()
                            completion(null)
                        },
                        {
                            Log.d(TAG, "getFixtures Completed!")

                            trace.stop()
                            // Passes the filtered Fixture, or null if the stream completed without
                            // emitting.
                            completion(mData)
                        }
                )
    }

    /**
     * Coroutine form of getFixtures. Retrofit's suspend support performs the call, so the RxJava
     * adapter and schedulers play no part, and failures are thrown to the caller instead of being
     * turned into null.
     */
    suspend fun getFixtures(urlString: String?): Fixture? {

        val okHttpClient = OkHttpClient.Builder().build()

        val baseUrl = URL(urlString).protocol + "://" + URL(urlString).host
        val path = urlString?.replace(baseUrl, "")

        val fixture = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ApiService::class.java).getFixtureAsync(path)

        // Applies the same fixture-or-event filter as the callback form, so both forms return the
        // same entries for the same response.
        fixture?.fixtures?.removeAll { it.type != "fixture" && it.type != "event"  }
        return fixture
    }

    /**
     * The annotation declares the MalformedURLException that URL parsing throws synchronously for
     * a bad urlString. The caller must handle it, because completion is not called in that case.
     */
    @Throws(MalformedURLException::class)
    fun getTeamHighlights(urlString: String?, completion: (BoxsetFeed?) -> Unit) {
        val okHttpClient = OkHttpClient.Builder().build()

        val baseUrl = URL(urlString).protocol + "://" + URL(urlString).host
        val path = urlString?.replace(baseUrl, "")

        val getFeedObservable = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ApiService::class.java).getFeed(path)

        var mData: BoxsetFeed? = null
        val trace: Trace = FirebasePerformance.getInstance().newTrace("getTeamfeed trace")
        trace.start()

        getFeedObservable
                .doOnSubscribe {}
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            mData = result
                        },
                        { error ->
                            Log.d(TAG, "getTeamHighlights Error: ${error.localizedMessage}")
                            trace.stop()
                            completion(null)
                        },
                        {
                            Log.d(TAG, "getTeamHighlights Completed!")

                            trace.stop()
                            completion(mData)
                        }
                )
    }

    /**
     * Reads its endpoint from Utils.config. If the config has not loaded or has no URL for this,
     * completion(null) is called at once and no request is made.
     */
    fun getFavouriteTeams(fancode: Long, completion: (FavClubs?) -> Unit) {
        val okHttpClient = OkHttpClient.Builder().build()
        val urlString = Utils.config?.appSettings?.getUserFavTeamUrl

        // Checking for null here also lets the compiler treat urlString as non-null below, which
        // is why replace is called without a safe call.
        if (urlString.isNullOrEmpty()) {
            Log.d(TAG, "getFavouriteTeams error: URL is null or empty.")
            completion(null)
            return
        }

        val baseUrl = URL(urlString).protocol + "://" + URL(urlString).host
        val path = urlString.replace(baseUrl, "")

        // The fancode is appended straight after the configured path. For a path of /fav/ and a
        // fancode of 42 the request path is /fav/42, so the configured URL must end where the id
        // belongs.
        val finalPath = "$path$fancode"

        val getFavouriteTeamsObservable = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ApiService::class.java).getFavTeams(finalPath)

        var mData: FavClubs? = null
        val trace: Trace = FirebasePerformance.getInstance().newTrace("getFavTeams trace")
        trace.start()

        getFavouriteTeamsObservable
                .doOnSubscribe {}
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            Log.d(TAG, "GOT getFavouriteTeams with FANCODE: $fancode")
                            mData = result
                        },
                        { error ->
                            Log.d(TAG, "getFavouriteTeams Error: ${error.localizedMessage}")
                            trace.stop()
                            completion(null)
                        },
                        {
                            Log.d(TAG, "getFavouriteTeams Completed!")

                            trace.stop()
                            // Utils.LAST_FAV_TEAM is updated only on successful completion, and is
                            // set to null if the body had no fav_clubs. An error leaves the
                            // previous value untouched.
                            Utils.LAST_FAV_TEAM = mData?.fav_clubs
                            completion(mData)
                        }
                )
    }

    /**
     * Posts favClubs as the Gson-encoded body. completion(true) needs both a completed stream and
     * a response string that contains success.
     */
    fun setFavouriteTeams(favClubs: FavClubs, completion: (Boolean) -> Unit) {
        val okHttpClient = OkHttpClient.Builder().build()
        val urlString = Utils.config?.appSettings?.setUserFavTeamUrl

        if (urlString.isNullOrEmpty()) {
            Log.d(TAG, "setFavouriteTeams error: URL is null or empty.")
            completion(false)
            return
        }

        val baseUrl = URL(urlString).protocol + "://" + URL(urlString).host
        val path = urlString.replace(baseUrl, "")

        val setFavouriteTeamsObservable = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ApiService::class.java).setFavTeams(path, favClubs)

        var mData: Boolean = false
        val trace: Trace = FirebasePerformance.getInstance().newTrace("setFavTeams trace")
        trace.start()

        setFavouriteTeamsObservable
                .doOnSubscribe {}
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            Log.d(TAG, "SET setFavouriteTeams: ${favClubs.uid}")
                            // The check ignores case and looks for the word anywhere, so a body
                            // such as Success: saved counts as success, while any other text
                            // leaves mData false.
                            if (result.toLowerCase().contains("success")) {
                                mData = true
                            }
                        },
                        { error ->
                            Log.d(TAG, "setFavouriteTeams Error: ${error.localizedMessage}")
                            trace.stop()
                            completion(false)
                        },
                        {
                            Log.d(TAG, "setFavouriteTeams Completed!")

                            trace.stop()
                            // A request that completes but whose body never matched success
                            // reports false, the same as a network error.
                            completion(mData)
                        }
                )
    }

    /**
     * Same request, hold and complete pattern as getTeamHighlights, decoding the body as Anywhere
     * and tracing it under its own name.
     */
    fun getAnywhereFeed(urlString: String?, completion: (Anywhere?) -> Unit) {
        val okHttpClient = OkHttpClient.Builder().build()

        val baseUrl = URL(urlString).protocol + "://" + URL(urlString).host
        val path = urlString?.replace(baseUrl, "")

        val getAnywhereFeedObservable = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ApiService::class.java).getAnywhereFeed(path)

        var mData: Anywhere? = null
        val trace: Trace = FirebasePerformance.getInstance().newTrace("getAnywhere trace")
        trace.start()

        getAnywhereFeedObservable
                .doOnSubscribe {}
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            mData = result
                        },
                        { error ->
                            Log.d(TAG, "getAnywhereFeed Error: ${error.localizedMessage}")
                            trace.stop()
                            completion(null)
                        },
                        {
                            Log.d(TAG, "getAnywhereFeed Completed!")

                            trace.stop()
                            completion(mData)
                        }
                )
    }

    /**
     * Same pattern again, decoding into a Section. A null or unparsable urlString throws from URL
     * before the request is built.
     */
    fun getSearchingFeed(urlString: String?, completion: (Section?) -> Unit) {
        val okHttpClient = OkHttpClient.Builder().build()

        val baseUrl = URL(urlString).protocol + "://" + URL(urlString).host
        val path = urlString?.replace(baseUrl, "")

        val getSearchingFeedObservable = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ApiService::class.java).getSearchingFeed(path)

        var mData: Section? = null
        val trace: Trace = FirebasePerformance.getInstance().newTrace("getFeedSearch trace")
        trace.start()

        getSearchingFeedObservable
                .doOnSubscribe {}
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            mData = result
                        },
                        { error ->
                            Log.d(TAG, "getSearchingFeed Error: ${error.localizedMessage}")
                            trace.stop()
                            completion(null)
                        },
                        {
                            Log.d(TAG, "getSearchingFeed Completed!")

                            trace.stop()
                            completion(mData)
                        }
                )
    }

    /**
     * Polling variant that has no performance trace and logs errors under a generic message. The
     * completion still gets the last Polling, or null on error.
     */
    fun checkIsLive(urlString: String?, completion: (Polling?) -> Unit) {
        val okHttpClient = OkHttpClient.Builder().build()
        val baseUrl = URL(urlString).protocol + "://" + URL(urlString).host
        val path = urlString?.replace(baseUrl, "")

        val checkIsLiveObservable = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(Utils.gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build().create(ApiService::class.java).checkIsLive(path)

        var mData: Polling? = null
        checkIsLiveObservable
            .doOnSubscribe {}
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    mData = result
                },
                { error ->
                    Log.d(TAG, "Error: ${error.localizedMessage}")
                    completion(null)
                },
                {
                    completion(mData)
                }
            )
    }

    /**
     * Suspend form that returns the decoded Polling directly. Network and HTTP failures reach the
     * caller as thrown exceptions.
     */
    suspend fun checkIsLive(urlString: String?): Polling? {
        val okHttpClient = OkHttpClient.Builder().build()
        val baseUrl = URL(urlString).protocol + "://" + URL(urlString).host
        val path = urlString?.replace(baseUrl, "")

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(Utils.gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build().create(ApiService::class.java).checkIsLiveAsync(path)
    }

    /**
     * The token is sent in the jwt header, and entryId is added as the only query parameter.
     */
    fun getKS(urlString: String?, entryId: String?, token: String, completion: (KSRequest?) -> Unit) {
        val okHttpClient = OkHttpClient.Builder().build()
        val baseUrl = URL(urlString).protocol + "://" + URL(urlString).host
        val path = urlString?.replace(baseUrl, "")
        // String templates turn a null entryId into the text null. For path /ks and entryId abc
        // the request path is /ks?entryId=abc.
        val finalPath = "$path?entryId=$entryId"

        val getKSObservable = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ApiService::class.java)
                .getKS(token, finalPath)

        var mData: KSRequest? = null
        val trace: Trace = FirebasePerformance.getInstance().newTrace("getKS trace")
        trace.start()

        getKSObservable
                .doOnSubscribe {}
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            mData = result
                        },
                        { error ->
                            Log.d(TAG, "getKS Error getting KS: ${error.localizedMessage}")
                            trace.stop()
                            completion(null)
                        },
                        {
                            Log.d(TAG, "getKS Completed!")

                            trace.stop()
                            completion(mData)
                        }
                )
    }


    /**
     * Takes its endpoint from Utils.config and sends the token in the jwt header. It records under
     * the same trace name as getKS, so the two calls share one trace name in Firebase.
     */
    fun getFanCode(token: String, completion: (KSRequest?) -> Unit) {
        val okHttpClient = OkHttpClient.Builder().build()

        val urlString = Utils.config?.appSettings?.getUserFanCodeUrl

        var disposable: Disposable? = null
        // Only a non-null URL is checked here; an empty string reaches the URL constructor.
        if (urlString != null) {
            val baseUrl = URL(urlString).protocol + "://" + URL(urlString).host
            val path = urlString.replace(baseUrl, "")

            val getFanCodeObservable = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ApiService::class.java)
                .getFancode(token, path)

            var mData: KSRequest? = null
            val trace: Trace = FirebasePerformance.getInstance().newTrace("getKS trace")
            trace.start()

            disposable = getFanCodeObservable
                .doOnSubscribe {}
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        mData = result
                    },
                    { error ->
                        Log.d(TAG, "getFanCode Error getting KS: ${error.localizedMessage}")
                        trace.stop()
                        completion(null)
                    },
                    {
                        Log.d(TAG, "getFanCode Completed!")

                        trace.stop()
                        completion(mData)
                    }
                )

        }
        // subscribe always returns a Disposable, so disposable is null only when the URL branch
        // was skipped. That makes this the missing-config path, and it calls completion(null)
        // exactly once.
        if (disposable == null) {
            Log.d(TAG, "getFanCode Error getting KS. Missing fancode url on config")
            completion(null)
        }
    }

    /**
     * The two flags decide which analytics pairs are logged on success. With the defaults, false
     * and false, only the upgrade events are sent. With afterSignup false and afterLogin true,
     * both the upgrade and signup events are sent.
     */
    fun upgradeMembership(context: Context, token: String, afterSignup: Boolean = false, afterLogin: Boolean = false, completion: (Boolean, String?) -> Unit) {
        val okHttpClient = OkHttpClient.Builder().build()
        val urlString = Utils.config?.appSettings?.upgrade

        if (urlString != null) {
            val baseUrl = URL(urlString).protocol + "://" + URL(urlString).host

            // The full urlString is passed as @Url. Retrofit uses an absolute @Url as is, so
            // baseUrl only satisfies the builder and the path is never split off here.
            val upgradeAccountObservable = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build().create(ApiService::class.java)
                    .upgradeAccount(token, urlString)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

            // subscribeBy has no onComplete handler here, so the result is decided only in onNext
            // or onError. An error without a message is reported as Something went wrong.
            upgradeAccountObservable.subscribeBy(onError = {
                completion(false, it.localizedMessage ?: "Something went wrong")
            }, onNext = {
                when (it.status) {
                    -1 -> {
                        // Upgrade events are skipped when the call follows a signup.
                        if (!afterSignup) {
                            Analytics.logAppsFlyerEvent(context, "af_user_upgrade")
                            Analytics.sendLoginUpgradeEvents(context, "user_upgrade")
                        }

                        // Signup events are added when the call follows a login. These are
                        // independent of the check above, so both pairs can fire.
                        if (afterLogin) {
                            Analytics.logAppsFlyerEvent(context, "af_user_signup")
                            Analytics.sendLoginUpgradeEvents(context, "user_signup")
                        }
                        completion(true, null)
                    }
                    // Status 5 and status 0 both report false with the server's message, but they
                    // log different analytics event names so the two cases can be told apart.
                    5 -> {
                        Analytics.sendAnalytics(context, "upgrade_user_error", null)
                        completion(false, it.message)
                    }
                    0 -> {
                        Analytics.sendAnalytics(context, "upgrade_user_general_error", null)
                        completion(false, it.message)
                    }
                }
            })

            return
        }

        // Reached only when the config has no upgrade URL. The same text is sent in the analytics
        // bundle and to the completion.
        val bundle = Bundle()
        bundle.putString("message", "Missing Upgrade url on config")
        Analytics.sendAnalytics(context, "upgrade_user_error", bundle)
        completion(false, "Missing Upgrade url on config")
    }

    /**
     * Posts to the configured deletion URL with the token in the jwt header. Every result is
     * logged through Analytics before the completion runs.
     */
    fun deleteAccount(context: Context, token: String, completion: (Boolean, String?) -> Unit) {
        val okHttpClient = OkHttpClient.Builder().build()
        val urlString = Utils.config?.appSettings?.deleteAccountUrl

        if (urlString != null) {
            val baseUrl = URL(urlString).protocol + "://" + URL(urlString).host

            val deleteAccountObservable = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(Utils.gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build().create(ApiService::class.java)
                    .deleteAccount(token, urlString)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

            // A transport or HTTP error is logged with the exception message and a null status,
            // because no response status exists.
            deleteAccountObservable.subscribeBy(onError = {
                Analytics.logAccountDeletionFailedEvent(context, it.message, null)
                completion(false, it.localizedMessage ?: "Something went wrong")
            }, onNext = {
                when (it.status) {
                    -1 -> {
                        // Only status -1 counts as success, and the server's message is still
                        // passed on.
                        Analytics.logAccountDeletionSuccessEvent(context)
                        completion(true, it.message)
                    }
                    else -> {
                        // Every other status is a failure and is logged as its string form, for
                        // example 3 becomes 3, so the failure event records which status came
                        // back.
                        Analytics.logAccountDeletionFailedEvent(context, it.message, it.status.toString())
                        completion(false, it.message)
                    }
                }
            })

            return
        }
        val bundle = Bundle()
        bundle.putString("message", "Missing Account Deletion Url on config")
        // Logs the missing-URL case as a deletion failure with no status, matching the error path
        // above.
        Analytics.logAccountDeletionFailedEvent(context, "Missing Account Deletion Url on config", null)
        completion(false, "Missing Account Deletion Url on config")
    }

    interface ApiService {
        @GET
        fun getConfig(@Url url: String): Observable<Config>

        @GET
        fun getFeed(@Url url: String?): Observable<BoxsetFeed>

        @GET
        fun getFixture(@Url url: String?): Observable<Fixture>

        /**
         * Suspend variant that Retrofit runs without the RxJava adapter. It backs the coroutine
         * form of getFixtures.
         */
        @GET
        suspend fun getFixtureAsync(@Url url: String?): Fixture?

        @GET
        fun getAnywhereFeed(@Url url: String?): Observable<Anywhere>

        @GET
        fun getSearchingFeed(@Url url: String?): Observable<Section>

        @GET
        fun checkIsLive(@Url url: String?): Observable<Polling>

        /**
         * Suspend counterpart of checkIsLive, used by the coroutine overload.
         */
        @GET
        suspend fun checkIsLiveAsync(@Url url: String?): Polling?

        @GET
        fun getKS(@Header("jwt") token: String, @Url url: String?): Observable<KSRequest>

        /**
         * A fixed subscription header is added to every favourite-teams read. setFavTeams carries
         * the same header.
         */
        @GET
        @Headers("Ocp-Apim-Subscription-Key: YOUR_SUBSCRIPTION_KEY")
        fun getFavTeams(@Url url: String?): Observable<FavClubs>

        @GET
        fun getFancode(@Header("jwt") token: String, @Url url: String?): Observable<KSRequest>

        /**
         * The response body is decoded as a String, which setFavouriteTeams then searches for
         * success.
         */
        @Headers("Ocp-Apim-Subscription-Key: YOUR_SUBSCRIPTION_KEY")
        @POST
        fun setFavTeams(@Url url: String, @Body fav_clubs: FavClubs): Observable<String>

        /**
         * Sends no body, only the jwt header, and decodes the response status and message as
         * UpgradeAccount.
         */
        @POST
        fun upgradeAccount(@Header("jwt") token: String, @Url url: String?): Observable<UpgradeAccount>

        @POST
        fun deleteAccount(@Header("jwt") token: String, @Url url: String?): Observable<DeleteAccountResponse>
    }
}
