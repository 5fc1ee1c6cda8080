/*
 * Collects helpers for a VPN service and the HTTP and coroutine code around it. Session JSON is
 * rebuilt and checked by createSession and parseSession. resolveExitNode finds the public IPv4
 * address of the underlying network, maps it to a country through a bundled binary index and rules
 * file, and resolves bypass hosts into /32 exclusions. It uses describeNetwork to spot a network
 * change during that work. The rest are standalone helpers for always-on state, manifest metadata,
 * array copying, hex output, JVM-to-Kotlin type names and HTTP header and status-line checks.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.provider.Settings
import android.util.Log
import co.melbenor.vpnhub.MelbenorVpnService
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ProtocolException
import java.net.URL
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import org.json.JSONArray
import org.json.JSONObject

object VpnUtils {
    var bindSocketMethod: Method? = null
    var setNetworkMethod: Method? = null
    var getNetworkMethod: Method? = null
    var lastTimestamp = 0L

    @JvmStatic
    @JvmName("truncate127")
    fun truncate(value: String): String {
        // Strings of 127 characters or fewer come back unchanged. A 200-character string is cut to
        // its first 127.
        if (value.length <= 127) {
            return value
        }
        return value.substring(0, 127)
    }

    @JvmStatic
    fun createSession(
        profile: VpnProfile,
        sessionJson: String,
    ): Session {
        // getString throws if userId or deviceId is missing, so a partial input never reaches
        // parseSession.
        val sessionData = JSONObject(sessionJson)
        // The new JSON takes leaseId and nodeId from the profile and only the two identity fields
        // from the input. Sending it through parseSession applies the same version, node and UUID
        // checks to sessions built here as to parsed ones.
        val session = parseSession(
            JSONObject()
                .put("version", 1)
                .put("leaseId", profile.leaseId)
                .put("nodeId", profile.nodeId)
                .put("userId", sessionData.getString("userId"))
                .put("deviceId", sessionData.getString("deviceId"))
                .toString()
        )
        // The raw input string is kept on the session alongside the rebuilt fields.
        session.attachSource(sessionJson)
        return session
    }

    @JvmStatic
    fun parseSession(sessionJson: String): Session {
        // Limits input to 1024 characters before any JSON parsing is done.
        require(sessionJson.length <= 1024)
        val payload = JSONObject(sessionJson)
        require(payload.getInt("version") == 1)
        val nodeId = payload.getString("nodeId").also {
            // The node ID must be a key in VpnProfile.nodes, so unknown nodes fail here with
            // IllegalArgumentException.
            require(VpnProfile.nodes.containsKey(it))
        }
        val leaseId = payload.getString("leaseId").also(::requireUuid)
        val userId = payload.getString("userId").also(::requireUuid)
        val deviceId = payload.getString("deviceId").also(::requireUuid)
        return Session(
            leaseId = leaseId,
            nodeId = nodeId,
            userId = userId,
            deviceId = deviceId,
        )
    }

    @JvmStatic
    fun requireUuid(value: String) {
        // A round trip through UUID accepts only the canonical lowercase form. An uppercase UUID
        // fails because toString lowercases it, and "1-1-1-1-1" parses but prints zero-padded, so
        // it fails too.
        require(UUID.fromString(value).toString() == value)
    }

    /**
     * Looks up an IPv4 address in a "ZC01" index: an 8-byte header followed by
     * 10-byte records (range start, range end, two-letter country code).
     */
    @JvmStatic
    fun lookupCountryCode(
        index: ByteArray,
        networkAddress: ByteArray,
    ): String? {
        // Only a 4-byte (IPv4) address is looked up. An index too short for its header yields
        // null.
        if (networkAddress.size != 4 || index.size < 8) {
            return null
        }
        if (String(index, 0, 4, Charsets.US_ASCII) != "ZC01") {
            return null
        }
        val buffer = ByteBuffer.wrap(index)
        // ByteBuffer reads big-endian by default, so the record count and range bounds are
        // big-endian unsigned 32-bit values.
        val recordCount = buffer.getInt(4)
        // The sum is done in Long so a large count cannot overflow. Any trailing or missing bytes
        // reject the whole index.
        if (recordCount < 0 || index.size.toLong() != 8L + recordCount * 10L) {
            return null
        }
        val network = networkAddress.fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xFF) }

        // The binary search assumes records are sorted by range start. It ends with low at the
        // first record whose start is greater than the address.
        var low = 0
        var high = recordCount
        while (low < high) {
            val mid = (low + high) ushr 1
            val startNetwork = buffer.getInt(8 + mid * 10).toLong() and 0xFFFF_FFFFL
            if (startNetwork <= network) {
                low = mid + 1
            } else {
                high = mid
            }
        }

        // The record just before low is the last one starting at or below the address. If the
        // address is below every start, start is -1 and there is no match.
        val start = low - 1
        if (start < 0) {
            return null
        }
        val recordOffset = 8 + start * 10
        val endNetwork = buffer.getInt(recordOffset + 4).toLong() and 0xFFFF_FFFFL
        // The address can lie past the matched range's end, in a gap between ranges. For ranges
        // 10–20 and 30–40, address 25 picks the first record, but 25 > 20 gives null.
        if (endNetwork < network) {
            return null
        }
        val countryCode = String(index, recordOffset + 8, 2, Charsets.US_ASCII)
        // Bytes that are not two uppercase letters give null rather than a bad code.
        return countryCode.takeIf { it.matches(Regex("[A-Z]{2}")) }
    }

    @JvmStatic
    fun resolveExitNode(
        service: MelbenorVpnService,
        connectivity: ConnectivityManager,
        underlyingNetwork: Network,
    ): ExitNodeInfo? = try {
        // The key is taken now and compared again before returning, so a network change during the
        // probe discards the result.
        val underlyingId = describeNetwork(connectivity, underlyingNetwork) ?: return null
        val properties = connectivity.getLinkProperties(underlyingNetwork) ?: return null
        val interfaceName = properties.interfaceName ?: return null
        // The first IPv4 link address becomes the source. A network with only IPv6 addresses
        // yields null.
        val source = properties.linkAddresses
            .firstOrNull { it.address is Inet4Address }
            ?.address
            ?.hostAddress ?: return null
        // Opening the connection through underlyingNetwork sends the probe over that network, not
        // over the VPN.
        val probeConnection = underlyingNetwork.openConnection(
            URL("https://api.ipify.org"),
        ) as HttpsURLConnection
        val publicAddress = try {
            probeConnection.connectTimeout = 4000
            probeConnection.readTimeout = 4000
            probeConnection.instanceFollowRedirects = false
            // Redirects are not followed, so any non-200 answer, including a 3xx, makes check
            // throw and the outer catch return null.
            check(probeConnection.responseCode == HttpURLConnection.HTTP_OK)
            val response = probeConnection.inputStream.use { stream ->
                val buffer = ByteArrayOutputStream()
                // Reads at most 65 bytes. The size check below then rejects a 65-byte reply as too
                // long without reading an unbounded body.
                while (buffer.size() < 65) {
                    val value = stream.read()
                    if (value < 0) {
                        break
                    }
                    buffer.write(value)
                }
                buffer.toByteArray()
            }
            check(response.size <= 64)
            val address = String(response, Charsets.US_ASCII).trim()
            // Only digits and dots of plausible length are allowed. lookupCountryCode further
            // needs the parsed address to be 4 bytes.
            check(address.matches(Regex("[0-9.]{7,15}")))
            InetAddress.getByName(address).address
        } finally {
            // Disconnecting in finally releases the connection whether the probe succeeds or
            // throws.
            probeConnection.disconnect()
        }
        val index = service.assets.open("geodata/index.bin").use { it.readBytes() }
        val countryCode = lookupCountryCode(
            index,
            publicAddress,
        ) ?: return null
        val rulesJson = service.assets
            .open("geodata/$countryCode.json")
            .bufferedReader()
            .use { it.readText() }
        // The country's rules file must exist and hold a non-empty JSON array. A missing asset or
        // empty array ends in the catch.
        val rules = JSONArray(rulesJson)
        check(rules.length() > 0)
        // The DNS hosts and the gateway host are resolved through the underlying network. Each
        // IPv4 result becomes a /32 route, so this traffic can bypass the tunnel.
        val bootstrapExclusions = DnsConfig.hosts + "gateway.service.example"
        val exclusions = bootstrapExclusions
            .flatMap { host ->
                underlyingNetwork.getAllByName(host)
                    .filterIsInstance<Inet4Address>()
                    .map { "${it.hostAddress}/32" }
            }
        check(exclusions.isNotEmpty())
        // This runs last so a network change during the slow steps above makes the whole result
        // null.
        check(describeNetwork(connectivity, underlyingNetwork) == underlyingId)
        ExitNodeInfo(
            countryCode = countryCode,
            rules = rules,
            underlyingNetwork = underlyingNetwork,
            underlyingId = underlyingId,
            interfaceName = interfaceName,
            source = source,
            exclusions = exclusions,
        )
    } catch (_: Throwable) {
        null
    }

    /** Another name for describeNetwork. */
    @JvmStatic
    fun networkKey(connectivity: ConnectivityManager, network: Network): String? = describeNetwork(connectivity, network)

    @JvmStatic
    fun describeNetwork(
        connectivity: ConnectivityManager,
        network: Network,
    ): String? {
        // Returns null when the network has no link properties, which is also how resolveExitNode
        // bails out.
        val properties = connectivity.getLinkProperties(network) ?: return null
        val interfaceName = properties.interfaceName
        // Sorting makes the key independent of the order the system lists addresses and routes in.
        // Two snapshots of an unchanged network therefore compare equal.
        val addresses = properties.linkAddresses
            .filter { it.address is Inet4Address }
            .map { it.toString() }
            .sorted()
        val gateways = properties.routes
            .filter { it.isDefaultRoute && it.destination.address is Inet4Address }
            .map { it.toString() }
            .sorted()
        // The network, interface name, IPv4 addresses and IPv4 default routes are joined with '|'.
        // A change in any of them changes the key.
        return "$network|$interfaceName|$addresses|$gateways"
    }

    @JvmStatic
    fun getAlwaysOnState(
        context: Context,
        service: MelbenorVpnService?,
        queuedAlwaysOn: Boolean,
    ): AlwaysOnState {
        // From Android Q onward the running service reports always-on and lockdown itself. The
        // settings path below is used only before Q, or when no service is running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && service != null) {
            return AlwaysOnState(
                enabled = service.isAlwaysOn,
                lockdown = service.isLockdownEnabled,
            )
        }

        // Reading the secure setting can fail or be blocked, so any failure counts as not
        // always-on.
        val alwaysOnApp = runCatching {
            Settings.Secure.getString(
                context.contentResolver,
                "always_on_vpn_app",
            ) == context.packageName
        }.getOrDefault(false)

        // Lockdown is counted only when this package is the always-on app, so a lockdown flag
        // meant for another VPN app is ignored.
        val lockdown = alwaysOnApp && runCatching {
            Settings.Secure.getInt(
                context.contentResolver,
                "always_on_vpn_lockdown",
                0,
            ) == 1
        }.getOrDefault(false)
        // queuedAlwaysOn can mark the state enabled but never turns on lockdown.
        return AlwaysOnState(
            enabled = alwaysOnApp || queuedAlwaysOn,
            lockdown = lockdown,
        )
    }

    fun readAppMetadata(context: Context): AppMetadata {
        val applicationInfo = try {
            @Suppress("DEPRECATION")
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
        } catch (exception: PackageManager.NameNotFoundException) {
            // The app's own package should always be found, so a NameNotFoundException is treated
            // as fatal and rethrown unchecked.
            throw RuntimeException(exception)
        }
        val metadata = applicationInfo.metaData
        // The primary key is tried first and the fallback key only when the first is absent. The
        // same pattern is used for releaseChannel.
        val coreSha256 = metadata
            ?.getString(
                MetaKeys.CORE_SHA256.key,
                null,
            )
            ?: metadata?.getString(MetaKeys.CORE_SHA256_FALLBACK.key)
        applicationInfo.metaData
            ?.getString(MetaKeys.GEO_CHECKSUM.key, null)
        applicationInfo.metaData
            ?.getString(MetaKeys.GEO_TAG.key, null)
        val releaseChannel = applicationInfo.metaData
            ?.getString(MetaKeys.RELEASE_CHANNEL.key, null)
            ?: applicationInfo.metaData?.getString(MetaKeys.RELEASE_CHANNEL_FALLBACK.key)
        return AppMetadata(
            coreSha256 = coreSha256,
            releaseChannel = releaseChannel,
            nativeLibraryDir = applicationInfo.nativeLibraryDir,
        )
    }

    @JvmStatic
    fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
        // A handler installed in the context takes the exception. If there is none, it goes to the
        // uncaught-exception path at the end.
        try {
            val handler = context[ContextMap.exceptionHandler]
            if (handler != null) {
                handler.handleException(exception)
                return
            }
        } catch (handlerException: Throwable) {
            var reported = exception
            // When the handler throws something new, that error is reported with the original
            // attached as suppressed, so neither is lost. If the handler rethrew the same object,
            // it is reported as is.
            if (exception !== handlerException) {
                reported = RuntimeException("Exception while trying to handle coroutine exception", handlerException)
                reported.addSuppressed(exception)
            }
            CoroutineIntrinsics.handleUncaughtException(context, reported)
            return
        }
        CoroutineIntrinsics.handleUncaughtException(context, exception)
    }

    fun logReflectionError(operation: String, exception: Exception) {
        // For a reflective call whose target threw, the target's own exception is rethrown, and a
        // checked cause is wrapped in RuntimeException. Only other reflection failures, such as a
        // missing method, are merely logged.
        if (exception is InvocationTargetException) {
            when (val cause = exception.cause) {
                is RuntimeException -> throw cause
                else -> throw RuntimeException(cause)
            }
        }
        Log.v("Trace", "Unable to call $operation via reflection", exception)
    }

    fun collectionToArray(collection: Collection<*>): Array<Any?> {
        // The size is only a starting capacity. The loop copes with an iterator that yields more
        // or fewer elements than size promised.
        val size = collection.size
        if (size != 0) {
            val iterator = collection.iterator()
            if (iterator.hasNext()) {
                var result = arrayOfNulls<Any?>(size)
                var index = 0
                while (true) {
                    result[index++] = iterator.next()
                    if (index >= result.size) {
                        if (!iterator.hasNext()) {
                            return result
                        }
                        // Grow by about half when the collection turned out larger than its size.
                        var newSize = (index * 3 + 1) ushr 1
                        // Int overflow can make newSize not exceed index. The array then jumps to
                        // the fixed cap, and OutOfMemoryError is thrown once even the cap is full.
                        if (newSize <= index) {
                            if (index >= 2147483645) {
                                throw OutOfMemoryError()
                            }
                            newSize = 2147483645
                        }
                        result = result.copyOf(newSize)
                    } else if (!iterator.hasNext()) {
                        // When the iterator yields fewer elements than size, the array is trimmed.
                        // For example, size 5 with 3 elements returns a 3-slot copy.
                        return result.copyOf(index)
                    }
                }
            }
        }
        // Empty collections all get the same shared zero-length array rather than a new one each
        // time.
        return EMPTY_ARRAY
    }

    val EMPTY_ARRAY = arrayOf<Any?>()

    @Suppress("UNCHECKED_CAST")
    fun collectionToTypedArray(collection: Collection<*>, source: Array<Any?>): Array<Any?> {
        val size = collection.size
        if (size != 0) {
            val iterator = collection.iterator()
            if (iterator.hasNext()) {
                // The caller's array is reused when big enough. Otherwise a new array of the same
                // component type is made, so the result keeps the caller's element type.
                var result = if (size <= source.size) {
                    source
                } else {
                    java.lang.reflect.Array.newInstance(source.javaClass.componentType, size) as Array<Any?>
                }
                var index = 0
                while (true) {
                    result[index++] = iterator.next()
                    if (index >= result.size) {
                        if (!iterator.hasNext()) {
                            return result
                        }
                        var newSize = (index * 3 + 1) ushr 1
                        if (newSize <= index) {
                            if (index >= 2147483645) {
                                throw OutOfMemoryError()
                            }
                            newSize = 2147483645
                        }
                        result = result.copyOf(newSize)
                    } else if (!iterator.hasNext()) {
                        // Writing null just after the last element marks where the data ends in a
                        // larger reused array. For example, 3 elements in a 5-slot array leave
                        // slot 3 null.
                        if (result === source) {
                            source[index] = null
                            return source
                        }
                        return result.copyOf(index)
                    }
                }
            }
        }
        // An empty collection nulls the first slot of the caller's array and returns that array.
        if (source.isNotEmpty()) {
            source[0] = null
        }
        return source
    }

    val CLOSED_EMPTY = Marker("CLOSED_EMPTY", 3)
    val NULL_VALUE = Marker("NULL", 3)
    val NONE_VALUE = Marker("NONE", 3)
    val PENDING_VALUE = Marker("PENDING", 3)

    fun toLongArray(serializable: Serializable): LongArray? {
        // An IntArray is widened element by element into a new LongArray. A LongArray is returned
        // as the same instance, and any other type gives null.
        when (serializable) {
            is IntArray ->
                return LongArray(serializable.size) { serializable[it].toLong() }

            is LongArray ->
                return serializable
        }
        return null
    }

    suspend fun awaitClose(scope: ProducerChannel<*>, block: () -> Unit) {
        // Must be called from the producer's own job, which is checked by identity against the
        // context's job.
        check(coroutineContext[ContextMap.job] === scope) {
            "awaitClose() can only be invoked from the producer context"
        }
        try {
            // Suspends until the close handler registered on the scope resumes the waiter.
            suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
                val waiter = CancellableWaiter(intercepted(continuation), 1)
                waiter.prepare()
                scope.onClose(CloseHandler(waiter))
                waiter.awaitResult()
            }
        } finally {
            // The block runs in finally, so cleanup happens whether the channel closes normally or
            // the wait is cancelled.
            block()
        }
    }

    fun checkOffsetAndCount(arrayLength: Long, offset: Long, count: Long) {
        // Infix or binds tighter than <, so (offset or count) < 0 is true when either value is
        // negative. For size 10, offset 8 and count 3 fail because only 2 bytes remain.
        if (offset or count < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw ArrayIndexOutOfBoundsException("size=" + arrayLength + " offset=" + offset + " byteCount=" + count)
        }
    }

    fun startsWithBytes(value: ByteArray, prefix: ByteArray?): Boolean {
        // A null prefix, or one longer than value, never matches. An empty prefix always matches.
        if (prefix == null || value.size < prefix.size) {
            return false
        }
        return prefix.indices.all { index -> value[index] == prefix[index] }
    }

    fun toHexString(value: Int): String {
        // Zero is handled first because trimming its leading zeros would leave an empty string.
        if (value == 0) {
            return "0"
        }
        val digits = Hex.DIGITS
        // Eight nibbles are taken from most to least significant. The shifts use shr, but masking
        // with 0xf keeps negative values correct, so -1 gives eight digits.
        val chars = charArrayOf(
            digits[value shr 28 and 0xf],
            digits[value shr 24 and 0xf],
            digits[value shr 20 and 0xf],
            digits[value shr 16 and 0xf],
            digits[value shr 12 and 0xf],
            digits[value shr 8 and 0xf],
            digits[value shr 4 and 0xf],
            digits[value and 0xf],
        )
        // Skip leading zeros.
        var start = 0
        // For example, 26 fills six leading '0' characters before its two digits, and only the
        // last two are returned.
        while (start < 8 && chars[start] == '0') {
            start++
        }
        return chars.concatToString(start)
    }

    fun simpleKotlinName(name: String): String? {
        // Maps a JVM class name (primitive, boxed type, Java collection interface, companion
        // holder class or FunctionN) to its Kotlin simple name. Unlisted names give null, and the
        // keys match those in mapToKotlinName.
        return when (name) {
            "kotlin.jvm.internal.DoubleCompanionObject" -> "Companion"
            "java.lang.Integer" -> "Int"
            "java.lang.Cloneable" -> "Cloneable"
            "java.lang.annotation.Annotation" -> "Annotation"
            "java.lang.Comparable" -> "Comparable"
            "java.util.Map" -> "Map"
            "java.util.Set" -> "Set"
            "double" -> "Double"
            "kotlin.jvm.internal.ByteCompanionObject" -> "Companion"
            "java.lang.CharSequence" -> "CharSequence"
            "java.util.Collection" -> "Collection"
            "java.lang.Float" -> "Float"
            "java.lang.Short" -> "Short"
            "kotlin.jvm.internal.CharCompanionObject" -> "Companion"
            "kotlin.jvm.internal.LongCompanionObject" -> "Companion"
            "java.util.Map\$Entry" -> "Entry"
            "int" -> "Int"
            "byte" -> "Byte"
            "char" -> "Char"
            "long" -> "Long"
            "boolean" -> "Boolean"
            "java.util.List" -> "List"
            "kotlin.jvm.internal.ShortCompanionObject" -> "Companion"
            "float" -> "Float"
            "short" -> "Short"
            "java.lang.Character" -> "Char"
            "kotlin.jvm.internal.EnumCompanionObject" -> "Companion"
            "java.lang.Boolean" -> "Boolean"
            "java.lang.Byte" -> "Byte"
            "java.lang.Enum" -> "Enum"
            "java.lang.Long" -> "Long"
            "kotlin.jvm.internal.FloatCompanionObject" -> "Companion"
            "java.util.Iterator" -> "Iterator"
            "java.util.ListIterator" -> "ListIterator"
            "kotlin.jvm.internal.StringCompanionObject" -> "Companion"
            "java.lang.Double" -> "Double"
            "java.lang.Number" -> "Number"
            "java.lang.Object" -> "Any"
            "java.lang.String" -> "String"
            "java.lang.Iterable" -> "Iterable"
            "kotlin.jvm.internal.BooleanCompanionObject" -> "Companion"
            "java.lang.Throwable" -> "Throwable"
            "kotlin.jvm.internal.IntCompanionObject" -> "Companion"
            "kotlin.jvm.functions.Function0" -> "Function0"
            "kotlin.jvm.functions.Function1" -> "Function1"
            "kotlin.jvm.functions.Function2" -> "Function2"
            "kotlin.jvm.functions.Function3" -> "Function3"
            "kotlin.jvm.functions.Function4" -> "Function4"
            "kotlin.jvm.functions.Function5" -> "Function5"
            "kotlin.jvm.functions.Function6" -> "Function6"
            "kotlin.jvm.functions.Function7" -> "Function7"
            "kotlin.jvm.functions.Function8" -> "Function8"
            "kotlin.jvm.functions.Function9" -> "Function9"
            "kotlin.jvm.functions.Function10" -> "Function10"
            "kotlin.jvm.functions.Function11" -> "Function11"
            "kotlin.jvm.functions.Function12" -> "Function12"
            "kotlin.jvm.functions.Function13" -> "Function13"
            "kotlin.jvm.functions.Function14" -> "Function14"
            "kotlin.jvm.functions.Function15" -> "Function15"
            "kotlin.jvm.functions.Function16" -> "Function16"
            "kotlin.jvm.functions.Function17" -> "Function17"
            "kotlin.jvm.functions.Function18" -> "Function18"
            "kotlin.jvm.functions.Function19" -> "Function19"
            "kotlin.jvm.functions.Function20" -> "Function20"
            "kotlin.jvm.functions.Function21" -> "Function21"
            "kotlin.jvm.functions.Function22" -> "Function22"
            else -> null
        }
    }

    fun mapToKotlinName(name: String): String? {
        // Uses the same keys as simpleKotlinName but returns the fully qualified Kotlin name, for
        // example java.util.Map$Entry to kotlin.collections.Map.Entry.
        return when (name) {
            "kotlin.jvm.internal.DoubleCompanionObject" -> "kotlin.Double.Companion"
            "java.lang.Integer" -> "kotlin.Int"
            "java.lang.Cloneable" -> "kotlin.Cloneable"
            "java.lang.annotation.Annotation" -> "kotlin.Annotation"
            "java.lang.Comparable" -> "kotlin.Comparable"
            "java.util.Map" -> "kotlin.collections.Map"
            "java.util.Set" -> "kotlin.collections.Set"
            "double" -> "kotlin.Double"
            "kotlin.jvm.internal.ByteCompanionObject" -> "kotlin.Byte.Companion"
            "java.lang.CharSequence" -> "kotlin.CharSequence"
            "java.util.Collection" -> "kotlin.collections.Collection"
            "java.lang.Float" -> "kotlin.Float"
            "java.lang.Short" -> "kotlin.Short"
            "kotlin.jvm.internal.CharCompanionObject" -> "kotlin.Char.Companion"
            "kotlin.jvm.internal.LongCompanionObject" -> "kotlin.Long.Companion"
            "java.util.Map\$Entry" -> "kotlin.collections.Map.Entry"
            "int" -> "kotlin.Int"
            "byte" -> "kotlin.Byte"
            "char" -> "kotlin.Char"
            "long" -> "kotlin.Long"
            "boolean" -> "kotlin.Boolean"
            "java.util.List" -> "kotlin.collections.List"
            "kotlin.jvm.internal.ShortCompanionObject" -> "kotlin.Short.Companion"
            "float" -> "kotlin.Float"
            "short" -> "kotlin.Short"
            "java.lang.Character" -> "kotlin.Char"
            "kotlin.jvm.internal.EnumCompanionObject" -> "kotlin.Enum.Companion"
            "java.lang.Boolean" -> "kotlin.Boolean"
            "java.lang.Byte" -> "kotlin.Byte"
            "java.lang.Enum" -> "kotlin.Enum"
            "java.lang.Long" -> "kotlin.Long"
            "kotlin.jvm.internal.FloatCompanionObject" -> "kotlin.Float.Companion"
            "java.util.Iterator" -> "kotlin.collections.Iterator"
            "java.util.ListIterator" -> "kotlin.collections.ListIterator"
            "kotlin.jvm.internal.StringCompanionObject" -> "kotlin.String.Companion"
            "java.lang.Double" -> "kotlin.Double"
            "java.lang.Number" -> "kotlin.Number"
            "java.lang.Object" -> "kotlin.Any"
            "java.lang.String" -> "kotlin.String"
            "java.lang.Iterable" -> "kotlin.collections.Iterable"
            "kotlin.jvm.internal.BooleanCompanionObject" -> "kotlin.Boolean.Companion"
            "java.lang.Throwable" -> "kotlin.Throwable"
            "kotlin.jvm.internal.IntCompanionObject" -> "kotlin.Int.Companion"
            "kotlin.jvm.functions.Function0" -> "kotlin.Function0"
            "kotlin.jvm.functions.Function1" -> "kotlin.Function1"
            "kotlin.jvm.functions.Function2" -> "kotlin.Function2"
            "kotlin.jvm.functions.Function3" -> "kotlin.Function3"
            "kotlin.jvm.functions.Function4" -> "kotlin.Function4"
            "kotlin.jvm.functions.Function5" -> "kotlin.Function5"
            "kotlin.jvm.functions.Function6" -> "kotlin.Function6"
            "kotlin.jvm.functions.Function7" -> "kotlin.Function7"
            "kotlin.jvm.functions.Function8" -> "kotlin.Function8"
            "kotlin.jvm.functions.Function9" -> "kotlin.Function9"
            "kotlin.jvm.functions.Function10" -> "kotlin.Function10"
            "kotlin.jvm.functions.Function11" -> "kotlin.Function11"
            "kotlin.jvm.functions.Function12" -> "kotlin.Function12"
            "kotlin.jvm.functions.Function13" -> "kotlin.Function13"
            "kotlin.jvm.functions.Function14" -> "kotlin.Function14"
            "kotlin.jvm.functions.Function15" -> "kotlin.Function15"
            "kotlin.jvm.functions.Function16" -> "kotlin.Function16"
            "kotlin.jvm.functions.Function17" -> "kotlin.Function17"
            "kotlin.jvm.functions.Function18" -> "kotlin.Function18"
            "kotlin.jvm.functions.Function19" -> "kotlin.Function19"
            "kotlin.jvm.functions.Function20" -> "kotlin.Function20"
            "kotlin.jvm.functions.Function21" -> "kotlin.Function21"
            "kotlin.jvm.functions.Function22" -> "kotlin.Function22"
            else -> null
        }
    }

    @JvmStatic
    fun intercepted(continuation: Continuation<*>): Continuation<*> {
        // Continuations not of type Invokable are returned unchanged, with no interception.
        val impl = continuation as? Invokable ?: return continuation
        impl.interceptedContinuation?.let { return it }
        val interceptor = impl.context[ContextMap.interceptor]
        // With no interceptor in the context, the continuation itself is cached and returned.
        val result: Continuation<*> = if (interceptor != null) InterceptedContinuation(interceptor, impl) else impl
        // Cache so the continuation is intercepted only once.
        impl.interceptedContinuation = result
        return result
    }

    fun addHeader(ngOut: DecodeState, key: String, value: String) {
        // Entries alternate name then value, so a name is always at an even index and its value
        // right after it. Only the value is trimmed.
        ngOut.entries.add(key)
        ngOut.entries.add(value.trim())
    }

    fun remainingPadding(length: Int, flags: Int, padding: Int): Int {
        var remaining = length
        // Flag 0x8 (padded): the pad-length byte itself is part of the frame.
        if (flags and 8 != 0) {
            remaining--
        }
        if (padding <= remaining) {
            return remaining - padding
        } else {
            // Padding larger than what remains is logged as a protocol error, and 0 is returned
            // instead of a negative length.
            Logger.error("PROTOCOL_ERROR padding $padding > remaining length $remaining")
            return 0
        }
    }

    fun checkHeaderName(name: String) {
        require(name.isNotEmpty()) { "name is empty" }
        for (i in name.indices) {
            val c: Char = name[i]
            // Only visible ASCII from '!' to '~' is allowed, so spaces, control characters and
            // non-ASCII fail. The hex code is padded to two digits, for example 0x0a.
            if (c < '!' || c >= '\u007F') {
                throw IllegalArgumentException(
                    "Unexpected char 0x"
                            + c.code.toString(16).let { if (it.length < 2) "0" + it else it }
                            + " at " + i + " in header name: " + name
                )
            }
        }
    }

    fun checkHeaderValue(value: String, name: String?) {
        for (i in value.indices) {
            val c: Char = value[i]
            // Tabs are allowed inside values, but other control characters and anything beyond '~'
            // are rejected.
            if (c == '\t') {
                continue
            }
            if (c < ' ' || c >= '\u007F') {
                throw IllegalArgumentException(
                    "Unexpected char 0x"
                            + c.code.toString(16).let {
                        if (it.length < 2) "0" + it else it
                    }
                            + " at " + i + " in " + name + " value" + if (HeaderRules.isSensitive(name)) "" else ": $value"
                )
            }
        }
    }

    fun isEndToEndHeader(name: String): Boolean {
        // Returns false for the listed hop-by-hop names, compared case-insensitively, and true for
        // every other header.
        return !name.equals("Connection", ignoreCase = true) && !name.equals("Keep-Alive", ignoreCase = true) && !name.equals(
            "Proxy-Authenticate",
            ignoreCase = true
        ) && !name.equals("Proxy-Authorization", ignoreCase = true) && !name.equals(
            "TE",
            ignoreCase = true
        ) && !name.equals("Trailers", ignoreCase = true) && !name.equals(
            "Transfer-Encoding",
            ignoreCase = true
        ) && !name.equals(
            "Upgrade",
            ignoreCase = true
        )
    }

    @JvmStatic
    @JvmName("classifyCoreEvent")
    fun classifyFailureStage(stage: String, message: String?): String {
        // Only core_start failures are refined. Any other stage comes back unchanged.
        if (stage == "core_start") {
            // At most 4096 characters are scanned, lowercased with the root locale so the match
            // does not depend on the device language.
            val text = (message ?: "").take(4096).lowercase(Locale.ROOT)
            // The checks run in order and the first phrase found decides. A message with none of
            // them keeps "core_start".
            if (text.contains("clash api is not included")) {
                return "core_component"
            }
            if (text.contains("decode config")) {
                return "core_config"
            }
            if (text.contains("configure tun interface")) {
                return "tun_open"
            }
            if (text.contains("start default interface monitor") || text.contains("update interfaces")) {
                return "core_interfaces"
            }
            if (text.contains("starting tun stack")) {
                return "core_stack"
            }
        }
        return stage
    }

    fun parseStatusLine(statusLine: String): StatusLine {
        val version: HttpVersion
        val codeStart: Int
        // "HTTP/1.x" needs a space at index 8 and a minor version of 0 or 1 at index 7, so
        // "HTTP/1.2 200" fails.
        if (statusLine.startsWith("HTTP/1.")) { // "HTTP/1.0 200 OK" or "HTTP/1.1 200 OK"
            if (statusLine.length < 9 || statusLine[8] != ' ') {
                throw ProtocolException("Unexpected status line: $statusLine")
            }
            when (statusLine[7]) {
                '0'
                     -> version = HttpVersion.HTTP_1_0

                '1'
                     -> version = HttpVersion.HTTP_1_1

                else
                     -> throw ProtocolException("Unexpected status line: $statusLine")
            }
            codeStart = 9
        } else if (statusLine.startsWith("ICY ")) {
            version = HttpVersion.HTTP_1_0
            codeStart = 4
        } else if (statusLine.startsWith("SOURCETABLE ")) {
            version = HttpVersion.HTTP_1_1
            codeStart = 12
        } else {
            throw ProtocolException("Unexpected status line: $statusLine")
        }

        // Exactly three characters after codeStart form the code. "HTTP/1.1 20" fails for being
        // too short.
        if (statusLine.length < codeStart + 3) {
            throw ProtocolException("Unexpected status line: $statusLine")
        }
        val code = statusLine.substring(codeStart, codeStart + 3).toIntOrNull()
            ?: throw ProtocolException("Unexpected status line: $statusLine")

        val message: String
        // The reason phrase is optional. When present it must follow a single space, so "HTTP/1.1
        // 404 Not Found" gives message "Not Found", and "HTTP/1.1 200" gives an empty message.
        if (statusLine.length > codeStart + 3) {
            if (statusLine[codeStart + 3] != ' ') {
                throw ProtocolException("Unexpected status line: $statusLine")
            }
            message = statusLine.substring(codeStart + 4)
        } else {
            message = ""
        }

        return StatusLine(version, code, message)
    }
}
