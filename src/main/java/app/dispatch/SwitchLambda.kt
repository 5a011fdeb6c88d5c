package app.dispatch

import binaryclass.BinaryClassData
import binaryclass.MemberSignature
import builtins.TypeFilter
import classfactories.ClassDescriptorFactory
import co.kr.garrera.android.AnnotationCollector
import collectionhelpers.ListHelpers
import collectors.ResultCollector
import com.amplitude.core.platform.Plugin
import contextutils.ContextAnnotations
import datastore.FileCacheStore
import datastore.StoreErrorEvent
import descriptorimpl.CallableMemberRef
import descriptorimpl.ValueParameterDescriptor
import descriptors.AnnotatedOwner
import descriptors.CallableEntry
import descriptors.ModuleEntry
import descriptors.PackageFragment
import descriptors.PackageFragmentLookup
import descriptors.ParameterizedDescriptor
import descriptors.ResolvedClass
import descriptors.SourceElementRef
import deserialization.ClassKey
import deserialization.ClassResolver
import deserializedclass.DeserializedClass
import deserializedclass.PackageMemberNames
import events.AnalyticsConfiguration
import httpcache.CacheWriter
import httputil.HttpUtil
import java.io.IOException
import java.lang.reflect.Method
import java.util.AbstractCollection
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import javaannotations.AnnotationMapper
import javadescriptors.JavaClassEntry
import javadescriptors.JavaTypeMembersScope
import javadescriptors.LazyTypeParameter
import javadescriptors.MemberFilterHolder
import javatypes.TypeAttributes
import javatypes.TypeResolutionContext
import jsonelements.JsonNode
import jsontree.TreeEncoder
import kotlin.jvm.internal.Lambda
import kotlincore.LazyValue
import metadata.VersionRequirements
import names.ClassId
import names.FqName
import names.Name
import names.SpecialNames
import packageproviders.PackageManagerImpl
import packagescope.DeserializedPackage
import reflectclasses.AnnotationAdapter
import reflectclasses.ReflectedKotlinClass
import reflectjava.AnnotationInstance
import reflectjava.ReflectedClass
import reflectjava.ReflectedClassifierType
import reflectjava.ReflectedMethod
import reflectjava.ReflectedParameter
import reflectjava.ReflectedTypeParameter
import reflectjava.ReflectionUtils
import refinement.KotlinTypeRefiner
import resolveutils.DescriptorUtils
import serialbase.PolymorphicSource
import serialbase.SerializerSource
import serialdescriptors.DescriptorDefaults
import serialdescriptors.ElementKinds
import serialdescriptors.IndexedDescriptor
import serialdescriptors.SerialDescriptor
import serialdescriptors.SerialDescriptorBuilder
import serialinternal.GeneratedDescriptor
import serialinternal.ObjectDescriptorSource
import serialinternal.TripleSerializer
import serialinternal.TypeNameSerializer
import trackers.AmplitudeTrackerHolder
import typetables.TypeTable
import types.IntersectionTypeConstructor
import types.KotlinType
import types.SupertypeCollector
import types.SupertypeLoader
import types.TypeSubstitutionContext
import uploads.UploadCoordinator
import viewlists.ViewListHolder

/**
 * Implements Function1 with behaviour picked by kind. invoke switches on kind and casts both the
 * argument and the captured target to the types that branch expects, so a wrong pairing of kind
 * and target fails with ClassCastException on the first call rather than at construction. Branches
 * that only build or change state return Unit. Lookups return the value they found or null. Any
 * kind without its own branch, including negative values or values above 28, goes to the final
 * else branch, which treats target as a renderer.
 */
class SwitchLambda(val kind: Int, val target: Any?) : Lambda<Any?>(1), Function1<Any?, Any?> {

    /**
     * Stores only classifier as target, under kind 6. context, substitution and attributes are
     * accepted but not kept, so nothing the kind 6 branch does can depend on them.
     */
    constructor(classifier: ResolvedClass?, context: TypeResolutionContext?, substitution: TypeSubstitutionContext?, attributes: TypeAttributes?): this(6, classifier)

    /**
     * Wraps an existing callback under kind 18. The cast to Lambda makes a Function1 that is not a
     * Lambda subclass throw here, at construction, instead of on invoke.
     */
    constructor(callback: Function1<Any?, Any?>) : this(18, callback as Lambda<*>)

    /**
     * Callers of kinds 1, 6, 24 and 25 must handle a null result, because those branches can
     * return null. Kind 6 returns null on every call.
     */
    override fun invoke(obj: Any?): Any? {
        return when(kind) {
            0 -> {
                val value = obj as AnnotationInstance
                AnnotationMapper.markerName
                val scope = target as AnnotationScope
                // Kind 0 maps one reflected annotation instance using the context and mode held by
                // the AnnotationScope target.
                AnnotationMapper.mapAnnotation(scope.context, value, scope.mode)
            }
            1 -> {
                val javaTypeParameter = obj as ReflectedTypeParameter
                val typeParameterIndex = target as TypeParameterIndex
                // Finds the position of the type parameter in the target's indices map. A
                // parameter missing from the map gives null, so the whole branch returns null
                // instead of a type parameter.
                val index = (typeParameterIndex.indices as LinkedHashMap<*, *>).get(javaTypeParameter) as Int?
                index?.let {
                    val outerContext = typeParameterIndex.context as ResolutionContext
                    val components = outerContext.components as ResolutionComponents
                    val qualifiers = outerContext.qualifiers
                    val owner = typeParameterIndex.owner as AnnotatedOwner
                    // Builds a new ResolutionContext that shares the outer components and
                    // qualifiers but belongs to this index. It is then extended with the owner's
                    // annotations, so the created type parameter resolves against them.
                    val lastMember = ContextAnnotations.withAnnotations(
                        ResolutionContext(
                            components, typeParameterIndex, qualifiers as LazyValue
                        ),
                        owner.annotations
                    )
                    // The final index is indexOffset plus the local position. For example, offset
                    // 2 and local position 1 give index 3.
                    LazyTypeParameter(
                        lastMember, javaTypeParameter,
                        typeParameterIndex.indexOffset + index,
                        owner
                    )
                }

            }
            2 -> {
                // Kinds 2 and 9 behave the same way. Casting target only checks its type, and the
                // builder ends up with an empty annotation list.
                val buildClassSerialDescriptor = obj as SerialDescriptorBuilder
                target as SerializerSource
                buildClassSerialDescriptor.annotations = emptyList<Any?>()
                Unit
            }
            3 -> {
                val buildSerialDescriptor = obj as SerialDescriptorBuilder
                // Kind 3 describes a two-element structure. "type" uses the type-name descriptor.
                // "value" uses a descriptor whose serial name embeds the base class display name,
                // so base class Shape gives "kotlinx.serialization.Polymorphic<Shape>", created
                // with the value kind, no child descriptors and the default action.
                buildSerialDescriptor.element("type", TypeNameSerializer.descriptor)
                buildSerialDescriptor.element("value", android.support.v4.media.session.a_2.c("kotlinx.serialization.Polymorphic<"+(target as PolymorphicSource).baseClass.displayName()+">", ElementKinds.valueKind, arrayOf<SerialDescriptor>(), DescriptorDefaults.defaultAction))
                buildSerialDescriptor.annotations = emptyList<Any?>()
                Unit
            }
            4 -> {
                val javaMember = obj as ReflectedMethod
                val holder = target as MemberFilterHolder
                // Kind 4 returns a Boolean. It is false when the holder's memberFilter rejects the
                // method. Otherwise it is true unless the method is an interface redeclaration of
                // an Object method.
                if((holder.memberFilter as Function1<Any?, Any?>).invoke(javaMember) as Boolean) {
                    val declaringClass = (javaMember.member() as Method).declaringClass
                    // interface methods that only redeclare toString, hashCode or equals of Object are filtered out
                    val isObjectMethod = if (declaringClass.isInterface) {
                        // Matching uses both name and parameter shape. hashCode and toString count
                        // only with an empty parameter list, so an overload such as toString(int)
                        // is kept by the filter.
                        when (javaMember.name().asString()) {
                            "equals" -> {
                                // For equals, only the parameter returned by elementOrNull is
                                // inspected. It counts as Object's equals only when that parameter
                                // has a classifier type whose class has the fully qualified name
                                // java.lang.Object.
                                val parameter = ListHelpers.elementOrNull(javaMember.valueParameters()) as ReflectedParameter?
                                val classifierType = parameter?.type as? ReflectedClassifierType
                                // A missing parameter, or a parameter type that is not a
                                // classifier type, means this equals is treated as not Object's
                                // and the method is kept.
                                if (classifierType == null) {
                                    false
                                } else {
                                    val classifier = classifierType.classifier
                                    classifier is ReflectedClass && classifier.fqName().asString() == "java.lang.Object"
                                }
                            }
                            "hashCode" -> (javaMember.valueParameters() as ArrayList<*>).isEmpty()
                            "toString" -> (javaMember.valueParameters() as ArrayList<*>).isEmpty()
                            else -> false
                        }
                    } else { false }
                    // The result is negated because a match means the method should be dropped. An
                    // interface equals(Object) yields false, and an interface equals(String)
                    // yields true.
                    !isObjectMethod
                } else { false }
            }
            5 -> {
                // Kind 5 only checks the refiner's type and builds a new members scope for the
                // entry every time. hasOuterClass is true whenever outerClass is set.
                obj as KotlinTypeRefiner
                val entry = target as JavaClassEntry
                val context = entry.context
                val hasOuterClass = (entry.outerClass != null)
                val jClass = entry.jClass
                JavaTypeMembersScope(context, entry, jClass, hasOuterClass, entry.membersScope)
            }
            6 -> {
                obj as KotlinTypeRefiner
                val classifier = target as ResolvedClass?
                classifier?.apply { DescriptorUtils.inspect(this) }
                null
            }
            7 -> {
                // Kinds 7 and 10 render an element index as "name: serialName". For example, index
                // 0 with name "id" and serial name "kotlin.Int" gives "id: kotlin.Int".
                val index = (obj as Number).toInt()
                val descriptor = target as IndexedDescriptor
                "${descriptor.names[index]}: ${descriptor.descriptors[index].serialName}"
            }
            8 -> {
                val callable: ParameterizedDescriptor = obj as CallableEntry
                val parameterRef = target as CallableMemberRef
                (callable.valueParameters()[parameterRef.index] as CallableMemberRef as ValueParameterDescriptor).type
            }
            9 -> {
                val buildClassSerialDescriptor = obj as SerialDescriptorBuilder
                target as ObjectDescriptorSource
                buildClassSerialDescriptor.annotations = emptyList<Any?>()
                Unit
            }
            10 -> {
                val index = (obj as Number).toInt()
                val desc = target as GeneratedDescriptor
                // Produces the same string shape as kind 7, but reads the element's descriptor
                // through elementDescriptor(index) rather than a descriptors list.
                desc.names[index] + ": " + desc.elementDescriptor(index).serialName
            }
            11 -> {
                val builder = obj as SerialDescriptorBuilder
                val serializer = target as TripleSerializer
                // Elements are added in the order first, second, third, so element indices 0, 1
                // and 2 correspond to a, b and c.
                builder.element("first", serializer.a.descriptor)
                builder.element("second", serializer.b.descriptor)
                builder.element("third", serializer.c.descriptor)
                Unit
            }
            12 -> {
                val kotlinClass = obj as ReflectedKotlinClass
                val context = target as ResolutionContext
                // Kind 12 walks the class's declared methods, then constructors, then fields, and
                // hands each annotation to the collector. map and map2 are given to the collector.
                // map3 is never passed to it, yet all three maps go into the returned
                // BinaryClassData.
                val map = HashMap<MemberSignature, Any?>()
                val map2 = HashMap<MemberSignature, Any?>()
                val map3 = HashMap<MemberSignature, Any?>()

                val collector = AnnotationCollector(context, map, map2)
                val jClass = kotlinClass.klass
                jClass.declaredMethods.asSequence()
                    .forEach { method ->
                        val name = Name.e(method.name)
                        // The signature is "(", then each parameter type's descriptor, then ")",
                        // then the return type's descriptor. Together with the name, this gives
                        // overloads distinct member entries.
                        val signature = buildString {
                            append("(")
                            method.parameterTypes.forEach { append(ReflectionUtils.descriptorOf(it)) }
                            append(")")
                            append(ReflectionUtils.descriptorOf(method.returnType))
                        }
                        // visitMember returns a per-member collector. Its c and b values supply
                        // the context and the list used when loading method annotations below.
                        val methodCollector = collector.visitMember(name, signature)
                        for (methodAnno in method.declaredAnnotations) {
                            val methodJAnno = methodAnno.annotationClass.java
                            val classId = ReflectionUtils.classIdOf(methodJAnno)
                            val visitor =
                                AnnotationAdapter(methodAnno)
                            // A null result from loadAnnotation skips that annotation. A non-null
                            // result is passed on together with the annotation and its class.
                            val result = ((methodCollector.c as AnnotationCollector).context as ResolutionContext)
                                .loadAnnotation(classId, visitor, methodCollector.b as ArrayList<Any?>)
                            if (result != null) {
                                com.bumptech.glide.c_2.S(result, methodAnno, methodJAnno)
                            }
                        }
                        // Parameter annotations go through k with the parameter's position in
                        // declaration order, starting at 0.
                        for ((index, paramAnnos) in method.parameterAnnotations.withIndex()) {
                            for (paramAnno in paramAnnos) {
                                val paramJAnno: Class<out Annotation> = paramAnno.annotationClass.java
                                val result = methodCollector.k(index, ReflectionUtils.classIdOf(paramJAnno),
                                    AnnotationAdapter(paramAnno)
                                )
                                if (result != null) {
                                    com.bumptech.glide.c_2.S(result, paramAnno, paramJAnno)
                                }
                            }
                        }
                        // j() runs once per method, only after all of its method and parameter
                        // annotations have been handled, so it must stay last in the loop body.
                        methodCollector.j()
                    }

                jClass.declaredConstructors.asSequence()
                    .forEach { constructor ->
                        val name = SpecialNames.e
                        val signature = buildString {
                            append("(")
                            constructor.parameterTypes.forEach { append(ReflectionUtils.descriptorOf(it)) }
                            // A constructor's signature always ends in ")V", written here directly
                            // because constructors have no return type to describe.
                            append(")V")
                        }
                        val constructorCollector = collector.visitMember(name, signature)
                        for (constructorAnno in constructor.declaredAnnotations) {
                            val constructorJAnno = constructorAnno.annotationClass.java
                            val classId = ReflectionUtils.classIdOf(constructorJAnno)
                            val visitor =
                                AnnotationAdapter(constructorAnno)
                            val result = ((constructorCollector.c as AnnotationCollector).context as ResolutionContext)
                                .loadAnnotation(classId, visitor, constructorCollector.b as ArrayList<Any?>)
                            if (result != null) {
                                com.bumptech.glide.c_2.S(result, constructorAnno, constructorJAnno)
                            }
                        }

                        val paramAnnos = constructor.parameterAnnotations
                        // An empty parameter-annotation array skips the loop and the offset
                        // calculation entirely.
                        if(paramAnnos.size != 0) {

                            // parameter annotations may cover only the trailing parameters
                            val offset = constructor.parameterTypes.size - paramAnnos.size
                            // Each annotation array is shifted by the offset. For example, 3
                            // parameter types with 2 annotation arrays give offset 1, so
                            // annotation array 0 belongs to parameter 1.
                            for ((index, paramAnno) in paramAnnos.withIndex()) {
                                for(annotation in paramAnno) {
                                    val annoJClazz = annotation.annotationClass.java
                                    val classId = ReflectionUtils.classIdOf(annoJClazz)
                                    val result = constructorCollector.k(offset + index, classId,
                                        AnnotationAdapter(annotation))
                                    if (result != null) {
                                        com.bumptech.glide.c_2.S(result, annotation, annoJClazz)
                                    }
                                }
                            }
                        }
                        // As with methods, j() is called only after every annotation of this
                        // constructor has been processed.
                        constructorCollector.j()
                    }

                // 일반 클래스 프로퍼티 어노테이션
                jClass.declaredFields.asSequence()
                    .forEach { field ->
                        val name = Name.e(field.name)
                        // The field key is the field name, "#", and the type descriptor. A field
                        // named count therefore gets "count#" followed by its type's descriptor.
                        val signature = ReflectionUtils.descriptorOf(field.type)
                        val fieldSignature = name.asString() + "#" + signature
                        val memberSignature = MemberSignature(fieldSignature)
                        val annotations = arrayListOf<Any?>()
                        for (fieldAnno in field.declaredAnnotations) {
                            val fieldAnnoJClazz = fieldAnno.annotationClass.java
                            val classId = ReflectionUtils.classIdOf(fieldAnnoJClazz)
                            val visitor =
                                AnnotationAdapter(fieldAnno)
                            // Field annotations do not go through visitMember. They load through
                            // the shared collector context into a list that is local to this
                            // field.
                            val result = (collector.context as ResolutionContext).loadAnnotation(classId, visitor, annotations)
                            if (result != null) {
                                com.bumptech.glide.c_2.S(result, fieldAnno, fieldAnnoJClazz)
                            }
                        }
                        // A field gets an entry in fieldAnnotations only when loading left its
                        // list non-empty. Unannotated fields leave no key.
                        if(annotations.isNotEmpty()) {
                            (collector.fieldAnnotations as HashMap<Any?, Any?>)[memberSignature] = annotations
                        }
                    }

                BinaryClassData(map, map2, map3)
            }
            13 -> {
                val plugin = obj as Plugin
                val eventTracker = target as AmplitudeTrackerHolder
                // Kind 13 passes the holder's current state value to the plugin.
                plugin.b(eventTracker.state.value)
                Unit
            }
            14 -> {
                val plugin = obj as Plugin
                val eventTracker = target as AnalyticsConfiguration
                // Kind 14 hands the configuration target to the plugin.
                plugin.e(eventTracker)
                Unit
            }
            15 -> {
                val node = obj as JsonNode
                val encoder = target as TreeEncoder
                // Kind 15 stores the node under the tag that lastElement returns from the
                // encoder's tagStack.
                encoder.putElement(ListHelpers.lastElement(encoder.tagStack) as String, node)
                Unit
            }
            16 -> {
                // Kind 16 turns true into "#!upload" and false into "#!maxRetryAttemptReached",
                // then sends that string on the coordinator's status channel.
                val status = if (obj as Boolean) "#!upload" else "#!maxRetryAttemptReached"
                (target as UploadCoordinator).statusChannel.send(status)
                Unit
            }
            17 -> {
                val plugin = obj as Plugin?
                val eventTracker = target as Plugin?
                plugin === eventTracker
            }
            18 -> {
                val plugin = obj as Plugin
                val action = (target as Lambda<*>) as Function1<Any?, Any?>
                // Kind 18 forwards the plugin to the wrapped callback and discards the callback's
                // result.
                action(plugin)
                Unit
            }
            19 -> {
                val src = obj as ArrayList<Any?>
                val dest = target as ViewListHolder
                val views = dest.views as AbstractCollection<Any?>
                // Kind 19 appends all of src to the views collection in place and returns that
                // same collection, not a copy.
                views.addAll(src)
                views
            }
            // when matches by value, so placing kind 26 before 20 has no effect. Both inputs are
            // only type-checked, and the shared empty source element is returned.
            26 -> {
                obj as ClassId
                target as DeserializedPackage
                SourceElementRef.empty
            }
            20 -> {
                obj as IOException
                val emptySink = HttpUtil.emptyBytes
                val writer = target as CacheWriter
                // Kind 20 only flags the writer. The exception's details are not kept.
                writer.hasErrors = true
                Unit
            }
            21 -> {
                val dest = target as ResultCollector
                // Kind 21 adds obj without any check, so a null argument is added as well.
                dest.add(obj)
                Unit
            }
            22 -> {
                val module = obj as ModuleEntry
                val filter = target as TypeFilter
                // Kind 22 resolves the filter against the module's built-ins and returns that
                // result.
                module.builtIns().resolve(filter)
            }
            23 -> {
                val error = obj as Throwable?
                if (error != null) {
                    (target as FileCacheStore).downstream.offer(StoreErrorEvent(error))
                }
                val fileCacheStore = target as FileCacheStore
                // activeFiles is static and shared between stores, so any change to it happens
                // while holding FileCacheStore.lock.
                synchronized(FileCacheStore.lock) {
                    FileCacheStore.activeFiles.remove(fileCacheStore.file().absolutePath)
                }
                Unit
            }
            24 -> {
                val manager = target as PackageManagerImpl
                val fqName = obj as FqName
                // Kind 24 returns null when no package is found. A found package is initialized
                // with the manager's components on every call before it is returned.
                val deserializedPackage = manager.findPackage(fqName)
                if (deserializedPackage != null) {
                    val components = manager.components
                    deserializedPackage.initialize(components)
                    deserializedPackage
                } else null
            }
            25 -> {
                // Kind 25 turns a ClassKey into a class descriptor and returns null as soon as any
                // step cannot produce one. These returns leave invoke directly.
                val resolver = target as ClassResolver
                val key = obj as ClassKey
                val components = resolver.components
                val classId = key.classId

                // Step 1. Ask the additional class factories first
                val descriptor = (components.classFactories as Iterable<*>).fold(null as ResolvedClass?) { result, additionalClassPartsProvider ->
                    result ?: (additionalClassPartsProvider as ClassDescriptorFactory).createClass(classId)
                }
                if (descriptor != null) return descriptor
                // skippedClassIds is checked only after the factories, so a factory can still
                // supply a class whose id is in that set.
                if (ClassResolver.skippedClassIds.contains(classId)) return null

                // Step 2. Find class data
                val binaryClass = key.classData ?: components.classDataFinder.findClassData(classId) ?: return null
                val metadataVersion = binaryClass.metadataVersion
                val nameResolver = binaryClass.nameResolver
                val classProto = binaryClass.classProto

                // Step 3. Resolve the owner: a package fragment for top-level classes, the outer class otherwise
                val outerClassId = classId.outerClassId
                val context = if (outerClassId == null) {
                    val packageFqName = classId.packageFqName
                    val fragments = PackageFragmentLookup.fragmentsFor(components.packageProvider, packageFqName).iterator()
                    var packageFragment: PackageFragment? = null
                    while (fragments.hasNext()) {
                        val fragment = fragments.next() as PackageFragment
                        // fragments that are not deserialized packages are taken without checking their names
                        if (fragment !is DeserializedPackage) {
                            packageFragment = fragment
                            break
                        }
                        val shortName = classId.shortClassName
                        // A deserialized fragment is chosen only when its member scope lists the
                        // class's short name. If no fragment qualifies, the class resolves to
                        // null.
                        if ((fragment.memberScope() as PackageMemberNames).classNames().contains(shortName)) {
                            packageFragment = fragment
                            break
                        }
                    }

                    if (packageFragment == null) return null
                    val typeTable = TypeTable(classProto.typeTable)
                    // An empty requirement list maps to the shared VersionRequirements.empty
                    // instead of a new table.
                    val versionRequirementTable = if (classProto.versionRequirementTable.requirements.size == 0) VersionRequirements.empty else VersionRequirements(classProto.versionRequirementTable.requirements)
                    resolver.components.createContext(
                        packageFragment,
                        nameResolver,
                        typeTable,
                        versionRequirementTable,
                        metadataVersion,
                        null
                    )
                } else {
                    // Nested classes first resolve their outer class through the same resolver. An
                    // outer class that is not a DeserializedClass makes the result null.
                    val outerClass = resolver.findClass(outerClassId, null) as? DeserializedClass
                        ?: return null
                    val classMembers = outerClass.memberScope()
                    val shortName = classId.shortClassName
                    // The outer class must declare this short name among its member class names.
                    // Otherwise no nested descriptor is created.
                    if (!classMembers.classNames().contains(shortName)) {
                        return null
                    }
                    // The nested class reuses the outer class's context rather than building a new
                    // one.
                    outerClass.context
                }

                // Step 4. Build the class descriptor
                DeserializedClass(
                    context, classProto, nameResolver,
                    metadataVersion, binaryClass.sourceElement
                )
            }
            27 -> {
                // Kind 27 uses the collector's supertypes when there are any. Otherwise it uses
                // the receiver's default supertype passed through P, or an empty list when there
                // is no default.
                val collector = obj as SupertypeCollector
                val receiver = target as SupertypeLoader
                receiver.owner()
                val supertypes = collector.allSupertypes as Collection<*>
                val superClassifiers: Collection<*> = when {
                    supertypes.isNotEmpty() -> { supertypes }
                    else -> {
                        val defaultSupertype = receiver.defaultSupertype()
                        val element = if (defaultSupertype != null) com.bumptech.glide.c_2.P(defaultSupertype) else null
                        (element ?: emptyList<Any?>()) as Collection<*>
                    }
                }
                // A List is used as it is. Any other collection is converted first.
                val superList = superClassifiers as? List<*> ?: ListHelpers.toList(superClassifiers)
                // The processed result overwrites collector.supertypes, replacing the collected
                // list.
                collector.supertypes = receiver.processSupertypes(superList)
                Unit
            }
            28 -> {
                val refiner = obj as KotlinTypeRefiner
                val typeConstructor = target as IntersectionTypeConstructor
                val typesToIntersect = typeConstructor.types as Iterable<KotlinType>
                var changed = false
                val refinedTypes = typesToIntersect.map {
                    // Kind 28 refines each intersected type with the given refiner, keeping the
                    // original order.
                    val newType = it.refine(refiner)
                    changed = true
                    newType
                }

                val refinedAlternative = if (changed) {
                    val refinedIntersectedType = typeConstructor.alternative?.refine(refiner)
                    refinedTypes.isEmpty()
                    // Building a LinkedHashSet from the refined types removes duplicates while
                    // keeping the order in which they were first seen.
                    val set = LinkedHashSet(refinedTypes)
                    set.hashCode()
                    val refined = IntersectionTypeConstructor(set)
                    // The new constructor carries the refined alternative, which is null when the
                    // original has none. createType is then called on the new constructor, or on
                    // the original one if none was built.
                    refined.alternative = refinedIntersectedType
                    refined
                } else {
                    null
                }
                (refinedAlternative ?: typeConstructor).createType()
            }
            else -> {
                val type = obj as KotlinType
                val render = target as Function1<Any?, Any?>
                // Every kind without its own branch ends here. The type is passed to the render
                // function and the result converted with toString, so a null result becomes
                // "null".
                render(type).toString()
            }
        }
    }
}
