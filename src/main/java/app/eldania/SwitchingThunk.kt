/*
 * Packs many unrelated zero-argument computations into one function object: invoke picks a branch
 * by caseIndex and casts the single captured state to the type that branch expects. Each caseIndex
 * must be paired with a state of the matching type, or the cast at the top of that branch throws
 * ClassCastException. Branches build serialization descriptors, scope arrays and member-name sets,
 * copy renderer options, and check files for a file-backed store. Case 0 drains the bridge queue
 * and case 17 records paths in the active-file set that FileCacheStore holds; no other branch
 * changes state between calls.
 */
package app.eldania

import adapters.SourceAdapter
import captured.CapturedConstructor
import checks.CheckedElement
import checks.DescriptorChecks
import co.kr.garrera.android.AnnotationCollector
import co.kr.garrera.android.EventBridge
import com.amplitude.android.plugins.AnalyticsConnectorPlugin
import com.navercorp.nid.oauth.NidOAuthBridgeActivity
import com.navercorp.nid.progress.NidProgressDialog
import compaction.CompactLists
import config.RuntimeConfig
import connections.PeerConnection
import declarations.CallableMember
import declarations.Declaration
import declarations.FunctionMember
import declarations.PropertyDeclaration
import deserialization.ComponentRegistry
import deserialization.HiddenClasses
import deserialized.DeserializedClass
import deserialized.DeserializedScope
import deserialized.PackageMemberScope
import descriptors.ContextualDescriptor
import descriptors.DescriptorImpl
import descriptors.PolymorphicKinds
import descriptors.StructureKinds
import errors.ErrorKind
import errors.ErrorTypes
import finders.ClassIndexFinder
import holders.ClassMemberIndex
import impl.FunctionDeclaration
import internals.DescriptorHashes
import internals.ObjectSerializer
import loaders.ClassAvailability
import names.AnnotationNames
import naming.ClassIdentifier
import overrides.OverridingRules
import packages.PackagePartsScope
import rendering.OptionProperty
import rendering.Renderer
import rendering.RendererOptions
import requests.RequestSession
import resolvers.NameTable
import resolving.PartScopeResolver
import runners.RequestRunner
import scopeowners.ScopeOwner
import scopes.FunctionsScope
import scopes.OverrideCollector
import scopes.ScopeView
import scopes.ScopeWrapper
import scopes.SubstitutedScope
import scopeutils.ScopeLists
import serializers.PolymorphicTypeSerializer
import serializers.SealedDescriptorBuilder
import serializers.SealedTypeSerializer
import shared.ResolverComponents
import app.dispatch.SwitchLambda
import sources.LoadSource
import stores.FileCacheStore
import types.IntersectionConstructor
import types.ProjectionRef
import types.Substitutor
import types.SupertypeCollection
import types.TypeOps
import types.TypeHolder
import java.io.File
import java.lang.ref.WeakReference
import java.security.cert.X509Certificate
import java.util.concurrent.ArrayBlockingQueue
import kotlin.jvm.internal.Lambda

// A no-argument function whose body is selected by caseIndex.
class SwitchingThunk(
    val caseIndex: Int,
    val state: Any?
) : Lambda<Any?>(0), () -> Any? {

    /**
     * Selects case 0 with the plugin as state; the weak reference is not kept.
     */
    constructor(plugin: AnalyticsConnectorPlugin, reference: WeakReference<*>) : this(0, plugin)

    override fun invoke(): Any? = when (caseIndex) {
        0 -> run {
            // The queue is drained while the bridge's lock is held, so the snapshot is taken under
            // the same lock other users of the bridge take; the events are then handled outside
            // it.
            val eventBridge = (state as AnalyticsConnectorPlugin).connector.eventBridge
            val receiver = EventReceiverThunk(1, 0)
            val events = synchronized(eventBridge.lock) {
                val drained = ArrayList<Any?>()
                (eventBridge.queue as ArrayBlockingQueue<Any?>).drainTo(drained)
                drained
            }
            val iterator = events.iterator()
            // An empty queue ends this branch with Unit.
            if (!iterator.hasNext()) {
                return@run Unit
            }
            // Any non-null queued event fails the receiver's type cast
            if (iterator.next() == null) {
                receiver.invoke(null)
                throw NullPointerException()
            }
            throw ClassCastException()
        }
        1 -> run {
            val it = state as PolymorphicTypeSerializer
            // Passes the serial name, the OPEN kind, no type parameters and a SwitchLambda in case
            // 3 over this serializer, then pairs the result with the serializer's base type.
            val descriptor = android.support.v4.media.session.a_2.c(
                "kotlinx.serialization.Polymorphic",
                PolymorphicKinds.OPEN,
                emptyArray(),
                SwitchLambda(3, it)
            )
            ContextualDescriptor(descriptor, it.baseType)
        }
        2 -> run {
            val it = state as SealedTypeSerializer
            // Same call shape as case 1, but with the SEALED kind, a SealedDescriptorBuilder in
            // variant 1 and no contextual wrapper.
            android.support.v4.media.session.a_2.c(
                "com.kakao.sdk.common.model.KakaoSdkError",
                PolymorphicKinds.SEALED,
                emptyArray(),
                SealedDescriptorBuilder(it, 1)
            )
        }
        3 -> run {
            val it = state as PackagePartsScope
            // One scope is requested per binary part of the package fragment; parts for which the
            // resolver returns null are dropped, so the array can be shorter than the part count.
            val scopes = it.packageFragment.binaryParts.values
                .mapNotNull { part ->
                    val components = it.context.components as ResolverComponents
                    (components.resolver as PartScopeResolver).createScope(it.packageFragment, part)
                }
            ScopeLists.nonEmpty(scopes).toTypedArray<ScopeView>()
        }
        4 -> run {
            ClassAvailability.check(
                "androidx.fragment.app.FragmentActivity",
                ((state as AnnotationCollector).source as RuntimeConfig).loader()
            )
        }
        5 -> run {
            val it = state as DescriptorImpl
            DescriptorHashes.hash(it, it.typeParameterDescriptors)
        }
        6 -> run {
            val it = state as LoadSource
            SourceAdapter(it)
        }
        7 -> run {
            val it = state as ObjectSerializer
            android.support.v4.media.session.a_2.c(
                "kotlin.Unit", StructureKinds.OBJECT, emptyArray(), SwitchLambda(9, it)
            )
        }
        8 -> run {
            val it = state as RequestSession
            // Engine and config are read once, and the provider's get() is called at this point,
            // so the runner receives the value current at this call.
            val engine = it.engine
            val config = it.config
            RequestRunner(
                engine, it, config.settings, it.scope,
                config.dispatcher, engine.registry, engine.provider.get()
            )
        }
        // A connection without a handshake throws NullPointerException at the assertion; a
        // certificate that is not X509Certificate throws ClassCastException.
        9 -> run {
            (state as PeerConnection).handshake!!.peerCertificates().map { it as X509Certificate }
        }
        10 -> run {
            val renderer = state as Renderer
            val originalOptions = renderer.options
            val replica = RendererOptions()
            // Copies every non-static OptionProperty field of the current options into a fresh
            // RendererOptions; private fields need isAccessible before get and set.
            for (field in RendererOptions::class.java.declaredFields) {
                if (!java.lang.reflect.Modifier.isStatic(field.modifiers)) {
                    field.isAccessible = true
                    val value = field.get(originalOptions) as? OptionProperty<*>
                    if (value != null) {
                        field.name.startsWith("is")
                        var methodName = field.name
                        if (methodName.length > 0) {
                            // Builds the getter name by capitalising the first letter, e.g. field
                            // name modifiers gives getModifiers; the length check avoids indexing
                            // an empty name.
                            methodName = Character.toUpperCase(methodName[0]) + methodName.substring(1)
                        }
                        kotlin.jvm.internal.o_2(RendererOptions::class, field.name, "get$methodName")
                        // Each copied property is rebuilt with the replica as its owner, so it is
                        // bound to the new options rather than to the original ones.
                        field.set(replica, OptionProperty(value.value, replica))
                    }
                }
            }
            // The two excluded annotation names are appended to the copied list before locking, so
            // this edit happens while the replica is still unlocked.
            replica.setExcludedAnnotations(
                replica.excludedAnnotations() + listOf(AnnotationNames.firstExcluded, AnnotationNames.secondExcluded)
            )
            replica.locked = true
            Renderer(replica)
        }
        11 -> run { (state as ProjectionRef).type() }
        12 -> run {
            state as ScopeOwner
            throw NullPointerException()
        }
        13 -> run {
            val container = state as FunctionsScope
            val declared = container.declaredFunctions()
            val generated = ArrayList<CallableMember>(3)
            val owner = container.owner
            // Callables inherited from every supertype are grouped by name. For example, two
            // inherited members named run, one function and one property, give two groups of one.
            val contributions = owner.typeConstructor().supertypes()
                .flatMap { android.support.v4.media.session.a_2.o(it.memberScope(), null, 3) }
                .filterIsInstance<CallableMember>()
                .groupBy { it.name }
            for ((key, members) in contributions) {
                // Within a name, functions and other members are split; only the function group is
                // matched against declared functions of that name, so non-function groups always
                // get an empty declared list.
                members.groupBy { it is FunctionMember }.forEach { (isFunction, group) ->
                    val sameNameDeclared = if (isFunction) {
                        declared.filter { function -> (function as FunctionMember).name == key }
                    } else {
                        emptyList()
                    }
                    OverridingRules.DEFAULT.generateOverrides(
                        key, group, sameNameDeclared, owner, OverrideCollector(generated, container)
                    )
                }
            }
            // The result lists declared functions first, followed by the compacted overrides that
            // OverrideCollector put into generated.
            declared + CompactLists.compact(generated)
        }
        14 -> run {
            // The state is itself a function; its result is unwrapped one level when it is a
            // ScopeWrapper and otherwise returned as is.
            val result = (state as () -> Any?).invoke() as ScopeView
            if (result is ScopeWrapper) result.delegateScope() else result
        }
        15 -> run {
            val it = state as SubstitutedScope
            it.substitute(android.support.v4.media.session.a_2.o(it.workerScope, null, 3))
        }
        // A new Substitutor is built from the existing one's substitution.
        16 -> run { Substitutor((state as Substitutor).substitution()) }
        17 -> run {
            val file = (state as FileCacheStore).produceFile.invoke()
            val path = file.absolutePath
            // The path is registered under a class-wide lock, so two stores asking for the same
            // file cannot both pass the check; the second fails with IllegalStateException and
            // leaves the set unchanged.
            synchronized(FileCacheStore.activeFilesLock) {
                val activeFiles = FileCacheStore.activeFiles
                check(path !in activeFiles) {
                    "There are multiple DataStores active for the same file: $file. You should either maintain your DataStore as a singleton " +
                        "or confirm that there is no two DataStore's active on the same file (by confirming that the scope is cancelled)."
                }
                activeFiles.add(path)
            }
            file
        }
        18 -> run {
            val it = state as ClassIndexFinder
            (it.index.classes as LinkedHashMap<*, *>).keys
                .filter { key ->
                    val classId = key as ClassIdentifier
                    // Keeps only ids whose relative name has a root parent and that are not in
                    // HiddenClasses.ids, then maps them to short names in the map's insertion
                    // order.
                    classId.relativeName.parent().isRoot() && classId !in HiddenClasses.ids
                }
                .map { (it as ClassIdentifier).shortName() }
        }
        19 -> run { androidx.lifecycle.T_2.e(state as androidx.activity.m_2) }
        20 -> run {
            val index = state as ClassMemberIndex
            val names = HashSet<Any?>()
            val owner = index.owner as DeserializedClass
            // Names of functions and properties from every supertype's member scope go into the
            // set; any other kind of member is skipped.
            for (supertype in owner.typeConstructor.supertypes()) {
                for (member in android.support.v4.media.session.a_2.o(supertype.memberScope(), null, 3)) {
                    if (member is FunctionDeclaration || member is PropertyDeclaration) {
                        names.add((member as Declaration).name)
                    }
                }
            }
            val classProto = owner.classProto
            val context = owner.context
            // The class's own function and property names are resolved through the name table; the
            // HashSet drops duplicates, such as an override sharing a supertype member's name.
            for (function in classProto.functionList) {
                names.add(com.bumptech.glide.e_2.k(context.nameResolver as NameTable, function.name))
            }
            for (property in classProto.propertyList) {
                names.add(com.bumptech.glide.e_2.k(context.nameResolver as NameTable, property.name))
            }
            names + names
        }
        21 -> run {
            val it = state as DeserializedScope
            val nonDeclared = it.nonDeclaredNames()
            // Returns null when the non-declared names are unknown; otherwise returns the union of
            // declared names, member-name keys and non-declared names.
            if (nonDeclared != null) it.declaredNames() + it.members.byName.keys + nonDeclared else null
        }
        22 -> run {
            val it = state as PackageMemberScope
            val context = it.context
            (context.components as ComponentRegistry).classNames
                .namesFor(it.packageName, context.nameResolver as NameTable)
                .toSet()
        }
        23 -> run {
            val file = (state as ServiceHolder).invoke() as File
            // Only the extension after the last dot is compared: settings.preferences_pb passes,
            // while settings.pb fails with IllegalStateException.
            check(file.extension == "preferences_pb") {
                "File extension for file: $file does not match required extension for Preferences file: preferences_pb"
            }
            file
        }
        24 -> run {
            val context = state as NidOAuthBridgeActivity
            NidProgressDialog(context)
        }
        25 -> run { SupertypeCollection((state as IntersectionConstructor).supertypes()) }
        26 -> run { TypeOps.wrapType((state as TypeHolder).type) }
        // The bridge's string form is used as the error type's text.
        27 -> run { ErrorTypes.createErrorType(ErrorKind.CANNOT_COMPUTE_ERASED_BOUND, (state as EventBridge).toString()) }
        // When the supplier is null, the branch returns null without invoking anything.
        28 -> run { (state as CapturedConstructor).supertypesSupplier?.invoke() }
        else -> run { DescriptorChecks.check((state as CheckedElement).descriptor()) }
    }
}
