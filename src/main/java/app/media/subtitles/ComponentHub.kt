/*
 * Acts as a general-purpose holder whose four untyped slots change meaning with the constructor
 * used and the method called. It serves as an annotation-argument forwarder, a location-update
 * registrar that builds a binder transaction, and a VobSub subtitle packet parser that produces a
 * bitmap cue. It also serves as a builder for key, IV and tag sizes, a process-details builder, a
 * class lookup, a network-callback registrar and an application-wide singleton. Each method casts
 * the slots to the types it expects, so a hub must be filled by the matching constructor or
 * setters before that method runs, or the cast throws. The parameter builder needs setKeySize,
 * setIvSize and useDefaultTagSize called before buildParameters. The VobSub parser needs its
 * state's palette and plane set beforehand.
 */
package app.media.subtitles

import remote.RequestSource

import annotations.ArgumentVisitor
import annotations.NestedVisitor

import location.CallbackBinder
import location.LocationClient
import location.LocationService
import location.ParcelHelper
import location.ProviderCallback
import location.ProviderCallbackProxy
import location.RequestParcel

import subtitle.ParseOptions
import subtitle.ParsedSubtitle
import subtitle.SubtitleParser
import subtitle.TimedCues

import binder.CallbackInterface
import binder.CallbackProxy
import binder.ListenerOwner
import binder.ResultBinder

import urls.UrlBuilder

import collect.ListHolder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.util.Log
import android.util.SparseArray

import androidx.emoji2.text.e_2
import androidx.media3.common.C
import androidx.media3.common.text.Cue
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ParsableBitArray
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.Util

import ui.FullscreenContainer

import com.google.android.gms.internal.ads.Dq
import com.google.android.gms.internal.ads.In
import com.google.android.gms.internal.ads.Kr
import com.google.android.gms.internal.ads.Nu
import com.google.android.gms.internal.ads.Pf
import com.google.android.gms.internal.ads.Qf
import com.google.android.gms.internal.ads.Tn
import com.google.android.gms.internal.ads.Um
import com.google.android.gms.internal.ads.Ym
import com.google.android.gms.internal.ads.dv
import com.google.android.gms.internal.ads.er
import com.google.android.gms.internal.ads.fq
import com.google.android.gms.internal.ads.nx
import com.google.android.gms.internal.ads.ox
import com.google.android.gms.internal.ads.pw
import com.google.android.gms.internal.ads.qq
import com.google.android.gms.internal.ads.wq
import com.google.android.gms.internal.ads.xq
import com.google.android.gms.internal.measurement.D1_2

import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.Inflater

import process.ProcessDetails

import results.AnnotationResult

import descriptors.ClassDescriptor
import descriptors.ClassRequest
import descriptors.ShowCompleteJob
import descriptors.DescriptorVisibility
import descriptors.PlaybackPhase
import descriptors.ModuleDescriptor

import selection.StateList
import selection.SelectionStateMapping

import collection.ArrayCollection
import collection.IndexedCollection

import work.TaskExecutor

import v4.ListenerKey
import v4.RemoteCall

import lookup.ClassLookup
import lookup.ClassLookupResult

import taskapi.TaskSource

import listeners.ListenerCallback

import ipc.BinderProxy

import parsing.CueCollector

import vobsub.VobsubSpuState

import text.Strings

import storage.LazyStorage
import storage.MemoizedFunction

import naming.ClassId
import naming.Name

import constants.ArrayConstant
import constants.ClassLiteral

import values.ConstantValue

import lists.ListUtils

import metadata.ClassProto

import versions.MetadataVersion

import hooks.ClassLookupHook

import network.NetworkListener

import constraints.ConnectivityController

import errors.Errors

import dispatch.DeferredCall

import sinks.ResultSink

class ComponentHub : ArgumentVisitor, RemoteCall, SubtitleParser, ClassLookup, pw, er {

    /**
     * The four slots are shared by every method, and each method reads them under a different
     * type: for example a listener owner, a byte buffer, a key size, a process name, a parent hub
     * or a Context in primary. Reading a slot as the wrong type fails with ClassCastException.
     */
    var primary: Any? = null
    var secondary: Any? = null
    var tertiary: Any? = null
    var quaternary: Any? = null

    /**
     * Kind 20 fills the slots with empty collections for collecting values. Any other kind leaves
     * the first three slots null and puts nx.e in the fourth.
     */
    constructor(kind: Int) {
        when (kind) {
            20 -> {
                primary = ArrayCollection(0)
                secondary = SparseArray<Any?>()
                tertiary = IndexedCollection()
                quaternary = ArrayCollection(0)
            }
            else -> {
                primary = null
                secondary = null
                tertiary = null
                quaternary = nx.e
            }
        }
    }

    /**
     * Stores the four arguments unchanged and in order, for callers that already know which role
     * each slot plays.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?) {
        primary = first
        secondary = second
        tertiary = third
        quaternary = fourth
    }

    constructor(values: dv?, task: fq, firstTask: wq, secondTask: wq) {
        // When values is null, Nu.b is read but its result is discarded, and primary becomes dv.e;
        // otherwise primary is Nu.C(values).
        primary = values?.let { Nu.C(it) } ?: Nu.b.let { dv.e }
        secondary = task
        tertiary = firstTask
        quaternary = secondTask
    }

    /**
     * Both memoized functions receive this hub. The one in quaternary, built with flag 0, is the
     * one resolveClass invokes; the one in tertiary is built with flag 1.
     */
    constructor(storage: LazyStorage, module: ModuleDescriptor) {
        primary = storage
        secondary = module
        tertiary = storage.createMemoized(ShowCompleteJob(this, 1))
        quaternary = storage.createMemoized(ShowCompleteJob(this, 0))
    }

    /**
     * Leaves every slot null; getInstance relies on this and fills the slots right after
     * construction.
     */
    constructor()

    /**
     * These five overrides pass each call straight to the AnnotationResult in primary, so primary
     * must hold one when they are used.
     */
    override fun forwardDeclare(name: Name, classId: ClassId, entry: Name) { (primary as AnnotationResult).forwardDeclare(name, classId, entry) }
    override fun forwardEntry(name: Name, value: Any?) { (primary as AnnotationResult).forwardEntry(name, value) }
    override fun forwardOutput(name: Name, literal: ClassLiteral) { (primary as AnnotationResult).forwardOutput(name, literal) }
    override fun lookupFunction(name: Name): NestedVisitor = (primary as AnnotationResult).lookupFunction(name)
    override fun delegateLookup(classId: ClassId, name: Name): ArgumentVisitor = (primary as AnnotationResult).delegateLookup(classId, name)

    /**
     * Finishes the visitor in secondary first, then collapses the values gathered in quaternary
     * into one constant and appends it, wrapped as an array constant, to the item list in
     * tertiary.
     */
    override fun finish() {
        (secondary as AnnotationResult).finish()
        @Suppress("UNCHECKED_CAST")
        ((tertiary as ListHolder).items as ArrayList<Any?>)
            .add(ArrayConstant(ListUtils.collapse(quaternary as ArrayList<*>) as ConstantValue))
    }

    /**
     * Registers location updates: o must be the LocationClient and result the TaskSource that the
     * ResultBinder completes, while the four slots supply the listener owner, request source,
     * listener holder and request parcel.
     */
    override fun accept(o: Any?, result: Any?) {
        val owner = primary as ListenerOwner
        val source = secondary as RequestSource
        val holder = tertiary as e_2
        val request = quaternary as RequestParcel
        val client = o as LocationClient
        val taskSource = result as TaskSource
        val binder: IBinder = ResultBinder(taskSource, ListenerCallback(owner, source, holder, 17))
        // A null key means the listener holder no longer points at a listener, so the method logs
        // an error with a fresh stack trace and sends nothing.
        val key = holder.b as ListenerKey?
        if (key == null) {
            Log.e("LocationClientImpl", "requested location updates on dead listener", RuntimeException())
            return
        }
        // Locking the client keeps the binder lookup and the transaction together, so two
        // registrations on one client cannot interleave their parcels.
        synchronized(client) {
            // Reuse the binder already registered for this listener, or register a new one
            val callbackBinder: IBinder = synchronized(client.listenerBinders) {
                var existing = client.listenerBinders.get(key) as CallbackBinder?
                if (existing == null) {
                    existing = CallbackBinder(holder)
                    client.listenerBinders.put(key, existing)
                }
                existing
            }
            val service: BinderProxy = client.getService() as LocationService
            // The tag joins the listener's type name and identity hash, for example a type Foo
            // with identity hash 12345 gives "Foo@12345", so distinct listener objects of one type
            // get distinct tags.
            val identityHashCode = System.identityHashCode(key.target)
            val listenerTag = key.typeName + "@" + identityHashCode
            val binderMarker = CallbackBinder.initMarker
            // queryLocalInterface returns the in-process implementation when the binder lives in
            // this process. Otherwise the binder is wrapped in a proxy, so either path yields an
            // IInterface whose asBinder can be written.
            val localCallback = callbackBinder.queryLocalInterface("com.google.android.gms.location.ILocationCallback")
            val callbackInterface: IInterface? = if (localCallback is CallbackInterface) {
                localCallback
            } else {
                CallbackProxy(callbackBinder, "com.google.android.gms.location.ILocationCallback", 2)
            }
            val localProvider = binder.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback")
            val providerInterface: IInterface? = if (localProvider is ProviderCallback) {
                localProvider
            } else {
                ProviderCallbackProxy(binder)
            }
            val parcel = Parcel.obtain()
            parcel.writeInterfaceToken(service.descriptor)
            val parcelMarker = ParcelHelper.initMarker
            // In the usual AIDL parcel layout, a 1 written before an object marks it as present
            // rather than null.
            parcel.writeInt(1)
            // The request, the two callback binders and the listener tag go into numbered fields
            // 1, 2, 5, 6 and 8, all written between the start value returned by P and the closing
            // Q call that receives it.
            val start = com.bumptech.glide.d_2.P(20293, parcel)
            com.bumptech.glide.d_2.R(parcel, 1, 4)
            parcel.writeInt(1)
            com.bumptech.glide.d_2.J(parcel, 2, request, 0)
            com.bumptech.glide.d_2.I(parcel, 5, callbackInterface?.asBinder())
            com.bumptech.glide.d_2.I(parcel, 6, providerInterface?.asBinder())
            com.bumptech.glide.d_2.K(parcel, 8, listenerTag)
            com.bumptech.glide.d_2.Q(start, parcel)
            // The transaction code and the interface token written first must match what the
            // service side expects for this call.
            service.transact(59, parcel)
        }
    }

    override fun parseAll(data: ByteArray, offset: Int, length: Int): ParsedSubtitle {
        // The offset argument is not passed on; CueCollector receives this parser, the data and
        // the length.
        return CueCollector.collect(this, data, length)
    }

    override fun getFormatId(): Int = 2

    /**
     * Receives a string result and hands it, together with the request from primary and the sink
     * from tertiary, to the e field of quaternary as a Pf task.
     */
    override fun c(o: Any?) {
        val s = o as String
        val executor = (quaternary as Qf).e
        val sink = tertiary as ResultSink
        val request = primary as Kr
        executor.a(Pf(request, s, sink, 0))
    }

    override fun reset() {}

    /**
     * Each missing property adds its name to one message before anything throws, so a caller sees
     * every gap at once. For example, if only pid and importance are set, the message is "Missing
     * required properties: processName defaultProcess".
     */
    fun buildProcessDetails(): ProcessDetails {
        var missing: String
        if (primary as String? == null) {
            missing = " processName"
        } else {
            missing = ""
        }
        if (secondary as Int? == null) {
            missing = missing + " pid"
        }
        if (tertiary as Int? == null) {
            missing = Strings.append(missing, " importance")
        }
        if (quaternary as Boolean? == null) {
            missing = Strings.append(missing, " defaultProcess")
        }
        if (missing.isNotEmpty()) {
            throw IllegalStateException("Missing required properties:" + missing)
        }
        val processName = primary as String
        val pid = secondary as Int
        val importance = tertiary as Int
        val defaultProcess = quaternary as Boolean
        // The constructor takes pid before importance, processName and defaultProcess, which is
        // not the slot order.
        return ProcessDetails(pid, importance, processName, defaultProcess)
    }

    fun resolveClass(classId: ClassId, list: List<*>): ClassDescriptor {
        val request = ClassRequest(classId, list)
        // The ClassRequest pairs the id with the list. The result comes from the function in
        // quaternary, so this works only on a hub built by the storage-and-module constructor.
        return (quaternary as MemoizedFunction).invoke(request) as ClassDescriptor
    }

    // Checks this hub and its parent chain for the descriptor
    fun isInChain(descriptor: FullscreenContainer): Boolean {
        // Succeeds at once when this hub's secondary equals the descriptor; otherwise it asks the
        // parent hub in primary. A null parent ends the walk with false. For example, with hub A
        // whose parent is B and B's secondary matching, A defers to B and gets true.
        if (secondary as FullscreenContainer? != descriptor) {
            val parent = primary as ComponentHub?
            if (if (parent != null) !parent.isInChain(descriptor) else true) {
                return false
            }
        }
        return true
    }

    fun registerNetworkCallback() {
        // A listener already stored in quaternary means this hub has registered, so repeat calls
        // do nothing.
        if (quaternary as NetworkListener? != null) {
            return
        }
        val manager = (primary as Context).getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val listeners: CopyOnWriteArrayList<NetworkListener> = NetworkListener.activeListeners
        val stale = ArrayList<NetworkListener>()
        // Listeners whose owner now returns null are gathered first and removed in a second pass.
        for (listener in listeners) {
            if (listener.owner.get() == null) {
                stale.add(listener)
            }
        }
        for (listener in stale) {
            // Each stale listener is dropped from the shared list and unregistered on its own
            // manager. A failure is reported and the loop moves on to the next one.
            try {
                NetworkListener.activeListeners.remove(listener)
                listener.connectivityManager.unregisterNetworkCallback(listener)
            } catch (e: Throwable) {
                Errors.report(e)
            }
        }
        // The callback is registered only for networks that have the internet capability.
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        val listener = NetworkListener(tertiary as ConnectivityController, manager)
        listener.connectivityManager.registerNetworkCallback(request, listener)
        NetworkListener.activeListeners.add(listener)
        // The listener is stored only after registration succeeds, so if registerNetworkCallback
        // throws, quaternary stays null and a later call can try again.
        quaternary = listener
    }

    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySize(size: Int) {
        // Only 16, 24 and 32 bytes pass, matching AES-128, AES-192 and AES-256. A size such as 20
        // throws and leaves primary unchanged.
        if (size != 16 && size != 24 && size != 32) {
            throw InvalidAlgorithmParameterException(
                String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", size)
            )
        }
        primary = size
    }

    @Throws(GeneralSecurityException::class)
    fun setIvSize(size: Int) {
        // IV sizes of 12 or 16 bytes pass; any other value throws before secondary is written.
        if (size != 12 && size != 16) {
            throw GeneralSecurityException(
                String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", size)
            )
        }
        secondary = size
    }

    override fun lookupClass(classId: ClassId): ClassLookupResult? {
        // An id absent from the map returns null at once, and the hook in tertiary runs only when
        // a proto is found, before the result is built.
        val proto = (quaternary as LinkedHashMap<*, *>).get(classId) as ClassProto? ?: return null
        (tertiary as ClassLookupHook).invoke(classId)
        // Every result built here uses the default phase; the caller cannot choose it.
        val phase: PlaybackPhase = DescriptorVisibility.DEFAULT_PHASE
        val measurement = primary as D1_2
        val version = secondary as MetadataVersion
        return ClassLookupResult(measurement, proto, version, phase)
    }

    fun useDefaultTagSize() {
        // Sets the tag size slot. buildParameters only checks that this slot is set; its value is
        // not passed on.
        tertiary = 16
    }

    @Throws(GeneralSecurityException::class)
    fun buildParameters(): ox {
        // Checks run in the order key, IV, tag, so the first missing size determines the exception
        // message.
        val keySize = primary as Int? ?: throw GeneralSecurityException("Key size is not set")
        if (secondary as Int? == null) {
            throw GeneralSecurityException("IV size is not set")
        }
        if (tertiary as Int? == null) {
            throw GeneralSecurityException("Tag size is not set")
        }
        val ivSize = secondary as Int
        val variant = quaternary as nx
        return ox(keySize, ivSize, variant)
    }

    /**
     * On failure, packages the throwable with the request in primary, the string in secondary and
     * the sink in tertiary into a DeferredCall with tag 4, and runs it on the e field of
     * quaternary.
     */
    override fun r(e: Throwable) {
        val executor = (quaternary as Qf).e
        val sink = tertiary as ResultSink
        val request = primary as Kr
        val s = secondary as String
        executor.a(DeferredCall(this, e, request, s, sink, 4))
    }

    @Throws(Dq::class, In::class)
    override fun a_5(o: Any?): Any {
        // The argument is cast but not used; the result depends only on the four slots.
        val v = o as Void?
        val target = (primary as Tn).e as Ym
        val query = tertiary as qq
        val meta = quaternary as Um
        return target.b(secondary as xq, query, meta)
    }

    override fun parseVobsubPacket(
        data: ByteArray, offset: Int, length: Int, options: ParseOptions, consumer: Consumer<TimedCues>
    ) {
        // Setting the limit to offset plus length and then the position to offset makes exactly
        // the bytes from offset up to offset plus length readable.
        val buffer = primary as ParsableByteArray
        buffer.reset(data, length + offset)
        buffer.setPosition(offset)
        // One Inflater is created on first use and kept in quaternary, so later packets reuse it.
        var inflater = quaternary as Inflater?
        if (inflater == null) {
            quaternary = Inflater()
            inflater = quaternary as Inflater
        }
        val inflatedBuffer = secondary as ParsableByteArray
        // Util.maybeInflate inflates zlib-compressed input into the second buffer and returns
        // true. In that case the main buffer is pointed at the inflated bytes; otherwise the
        // original bytes are parsed as they are.
        if (Util.maybeInflate(buffer, inflatedBuffer, inflater)) {
            buffer.reset(inflatedBuffer.getData(), inflatedBuffer.limit())
        }
        val state = tertiary as VobsubSpuState
        // Per-packet fields are cleared so nothing carries over from the previous packet. The
        // palette and plane stay as they were set outside this method.
        state.hasColors = false
        state.boundingBox = null
        // -1 marks a data offset that no offsets command has supplied yet.
        val unset = -1
        state.dataOffset0 = unset
        state.dataOffset1 = unset
        var cue: Cue? = null
        val bytesLeft = buffer.bytesLeft()
        if (bytesLeft >= 2) {
            // The leading unsigned short must equal the bytes left at that point. For example, 100
            // bytes left with a size field of 100 is parsed; any mismatch skips the packet and an
            // empty cue list is emitted.
            if (buffer.readUnsignedShort() == bytesLeft) {
                if (state.palette == null) {
                    androidx.media3.common.util.Log.w("VobsubParser", "Skipping SPU (no palette)")
                } else if (!state.hasPlane) {
                    androidx.media3.common.util.Log.w("VobsubParser", "Skipping SPU (no plane)")
                } else {
                    // packetStart is the position of the size field, and every offset in the
                    // packet is counted from it. The next short gives the first control sequence.
                    val packetStart = buffer.getPosition() - 2
                    buffer.setPosition(buffer.readUnsignedShort() + packetStart)
                    // Walk the chain of control sequences until one points back to itself
                    outer@ while (true) {
                        // Each control sequence begins with four header bytes. The first two are
                        // skipped and the last two hold the offset of the next sequence.
                        if (buffer.bytesLeft() < 4) break
                        val position = buffer.getPosition()
                        buffer.skipBytes(2)
                        val nextOffset = buffer.readUnsignedShort() + packetStart
                        // A sequence is the last one when it points to itself or past the limit.
                        // For example, with packetStart 0, a sequence at 50 whose next field is 50
                        // is final. Its commands then run to the buffer limit instead of the next
                        // sequence.
                        var hasNext = nextOffset != position && nextOffset < buffer.limit()
                        val commandEnd = if (hasNext) nextOffset else buffer.limit()
                        var keepReading = true
                        while (buffer.getPosition() < commandEnd && keepReading) {
                            val command = buffer.readUnsignedByte()
                            // Command 255 ends the commands of the current sequence.
                            if (command == 255) {
                                keepReading = false
                            } else {
                                val colors = state.colors
                                when (command) {
                                    // Commands 0, 1 and 2 carry no argument bytes, so reading
                                    // continues with the next command.
                                    0, 1, 2 -> keepReading = true
                                    3 -> {
                                        if (buffer.bytesLeft() < 2) {
                                            androidx.media3.common.util.Log.w("VobsubParser", "Incomplete color command")
                                            // This break leaves the command loop of the current
                                            // sequence, so a truncated command skips the rest of
                                            // that sequence but not the following ones.
                                            break
                                        }
                                        // Each byte holds two 4-bit palette indices, with the high
                                        // nibble of the first byte going to colors[3]. For
                                        // example, 0x21 maps colors[3] to index 2 and colors[2] to
                                        // index 1.
                                        val readUnsignedByte1 = buffer.readUnsignedByte()
                                        val readUnsignedByte2 = buffer.readUnsignedByte()
                                        colors[3] = VobsubSpuState.paletteColor(readUnsignedByte1 shr 4, state.palette!!)
                                        colors[2] = VobsubSpuState.paletteColor(readUnsignedByte1 and 0xF, state.palette!!)
                                        colors[1] = VobsubSpuState.paletteColor(readUnsignedByte2 shr 4, state.palette!!)
                                        colors[0] = VobsubSpuState.paletteColor(readUnsignedByte2 and 0xF, state.palette!!)
                                        state.hasColors = true
                                        keepReading = true
                                    }
                                    4 -> {
                                        if (buffer.bytesLeft() < 2) {
                                            androidx.media3.common.util.Log.w("VobsubParser", "Incomplete alpha command")
                                            break
                                        }
                                        // Alpha values modify entries already filled by a color
                                        // command, so alpha before any color is ignored.
                                        if (!state.hasColors) {
                                            androidx.media3.common.util.Log.w("VobsubParser", "Ignoring alpha command before color command")
                                            break
                                        }
                                        val readUnsignedByte1 = buffer.readUnsignedByte()
                                        val readUnsignedByte2 = buffer.readUnsignedByte()
                                        colors[3] = VobsubSpuState.withAlpha(colors[3], readUnsignedByte1 shr 4)
                                        colors[2] = VobsubSpuState.withAlpha(colors[2], readUnsignedByte1 and 0xF)
                                        colors[1] = VobsubSpuState.withAlpha(colors[1], readUnsignedByte2 shr 4)
                                        colors[0] = VobsubSpuState.withAlpha(colors[0], readUnsignedByte2 and 0xF)
                                        keepReading = true
                                    }
                                    5 -> {
                                        if (buffer.bytesLeft() < 6) {
                                            androidx.media3.common.util.Log.w("VobsubParser", "Incomplete area command")
                                            break
                                        }
                                        val readUnsignedByte1 = buffer.readUnsignedByte()
                                        val readUnsignedByte2 = buffer.readUnsignedByte()
                                        val readUnsignedByte3 = buffer.readUnsignedByte()
                                        val readUnsignedByte4 = buffer.readUnsignedByte()
                                        val readUnsignedByte5 = buffer.readUnsignedByte()
                                        val readUnsignedByte6 = buffer.readUnsignedByte()
                                        // Each edge is a 12-bit value built from bytes and
                                        // half-bytes, and right and bottom get 1 added. For
                                        // example, bytes 0x00, 0x10, 0x1F give left 1 and right
                                        // 32, a width of 31.
                                        state.boundingBox = Rect(
                                            readUnsignedByte1 shl 4 or (readUnsignedByte2 shr 4),
                                            readUnsignedByte4 shl 4 or (readUnsignedByte5 shr 4),
                                            ((readUnsignedByte2 and 0xF) shl 8 or readUnsignedByte3) + 1,
                                            ((readUnsignedByte5 and 0xF) shl 8 or readUnsignedByte6) + 1
                                        )
                                        keepReading = true
                                    }
                                    6 -> {
                                        if (buffer.bytesLeft() < 4) {
                                            androidx.media3.common.util.Log.w("VobsubParser", "Incomplete offsets command")
                                            break
                                        }
                                        // These two values are later used directly as buffer
                                        // positions for the two run-length fields.
                                        state.dataOffset0 = buffer.readUnsignedShort()
                                        state.dataOffset1 = buffer.readUnsignedShort()
                                        keepReading = true
                                    }
                                    else -> {
                                        // The argument length of an unknown command is unknown, so
                                        // reading stops for this sequence.
                                        UrlBuilder.warn(command, "Unrecognized command: ", "VobsubParser")
                                        keepReading = false
                                    }
                                }
                            }
                        }
                        if (!hasNext) break
                        // The next sequence is read from the offset given in this sequence's
                        // header.
                        buffer.setPosition(nextOffset)
                    }
                    if (state.palette != null && state.hasPlane && state.hasColors) {
                        val bounds = state.boundingBox
                        // A cue needs a bounding box, both data offsets and a width and height of
                        // at least 2. Otherwise no cue is produced and an empty list is emitted.
                        if (bounds != null && state.dataOffset0 != unset && state.dataOffset1 != unset && bounds.width() >= 2 && state.boundingBox!!.height() >= 2) {
                            val area = state.boundingBox!!
                            // Both parseRleField calls write into the same pixel array, sized
                            // width times height. Each call starts from its own offset and is
                            // given a different boolean flag.
                            val pixels = IntArray(area.width() * area.height())
                            val bits = ParsableBitArray()
                            buffer.setPosition(state.dataOffset0)
                            bits.reset(buffer)
                            state.parseRleField(bits, true, area, pixels)
                            buffer.setPosition(state.dataOffset1)
                            bits.reset(buffer)
                            state.parseRleField(bits, false, area, pixels)
                            val bitmap =
                                Bitmap.createBitmap(pixels, area.width(), area.height(), Bitmap.Config.ARGB_8888)
                            // Position, line, width and height are fractions of the plane size.
                            // For example, a box left edge of 72 on a plane 720 wide gives
                            // position 0.1.
                            cue = Cue.Builder()
                                .setBitmap(bitmap)
                                .setPosition(area.left.toFloat() / state.planeWidth)
                                .setPositionAnchor(Cue.ANCHOR_TYPE_START)
                                .setLine(area.top.toFloat() / state.planeHeight, Cue.LINE_TYPE_FRACTION)
                                .setLineAnchor(Cue.ANCHOR_TYPE_START)
                                .setSize(area.width().toFloat() / state.planeWidth)
                                .setBitmapHeight(area.height().toFloat() / state.planeHeight)
                                .build()
                        }
                    }
                }
            }
        }
        // At most one cue is emitted per packet; a skipped or incomplete packet yields the empty
        // list.
        val cues = if (cue != null) {
            SelectionStateMapping.singleton(cue)
        } else {
            SelectionStateMapping.sentinel.let { StateList.EMPTY }
        }
        // The start time is unset. Read as microseconds, 5_000_000 is five seconds.
        consumer.accept(TimedCues(cues, C.TIME_UNSET, 5_000_000L))
    }

    companion object {
        @JvmField
        var instance: ComponentHub? = null

        @JvmStatic
        fun getInstance(context: Context, taskExecutor: TaskExecutor): ComponentHub =
            synchronized(ComponentHub::class.java) {
                if (instance == null) {
                    val hub = ComponentHub()
                    // Every source is built from the application context, not from the context
                    // passed in, so the singleton does not keep a reference to the caller's own
                    // context.
                    val applicationContext = context.applicationContext
                    hub.primary = PrimaryContextSource(applicationContext, taskExecutor)
                    hub.secondary = SecondaryContextSource(applicationContext, taskExecutor)
                    hub.tertiary = TertiaryContextSource(applicationContext, taskExecutor)
                    hub.quaternary = QuaternaryContextSource(applicationContext, taskExecutor)
                    instance = hub
                }
                instance!!
            }
    }
}
