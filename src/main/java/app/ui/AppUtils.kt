package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import activity.AnalyticsClient
import annotations.Annotations
import annotations.CompositeAnnotations
import app.dispatch.AnnotatedType
import app.dispatch.DispatchValue
import app.dispatch.DispatchValueImpl
import app.imageselect.binding.TitleSubtitleBindingBase
import app.imageupload.ImageSelectViewModel
import app.reflect.ViewHelper
import app.eldania.AnnotationsThunk
import approximation.UnwrapResult
import builtins.ClassMapping
import builtins.Constants
import builtins.SpecialNames
import builtins.SpecialSignatures
import builtins.Utilities
import builtinsutils.BuiltInsUtils
import callbacks.Callback
import checker.CheckerState
import checker.TypeCheckerLogs
import compat.WindowCompat
import delegation.DelegatingDescriptor
import descriptors.ClassifierDescriptor
import descriptors.ConstructorDescriptor
import descriptors.Declaration
import descriptors.FunctionDescriptorImpl
import descriptors.MethodDescriptor
import descriptors.AnnotationsOwner
import errors.IllegalEnumException
import flow.Flow
import http.MediaType
import java.util.ArrayDeque
import java.util.Locale
import javatypes.ClassLiteralType
import jobs.CollectFlowJob
import jvm.JvmField
import jvm.JvmMember
import jvm.JvmMethod
import lazyvalues.Thunk
import memberdescriptors.PropertyDescriptor
import names.Name
import reflection.ClassId
import reflection.Receiver
import resolve.ErrorReporter
import scopes.NamedElement
import serialization.ClassSerialDescriptor
import serialization.SerialDescriptor
import shape.FullscreenContainer
import signatures.MemberSignature
import synthetic.SyntheticClassDescriptor
import types.CapturedTypes
import types.TypeCheckResult
import types.TypeFactory
import types.TypeSubstitutionSupport
import types.TypeSubstitutor
import utils.DescriptorUtils

abstract class AppUtils {
    abstract fun onViewDragStateChanged(state: Int)
    abstract fun onViewPositionChanged(changedView: View, left: Int, top: Int)
    abstract fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float)
    abstract fun tryCaptureView(view: View, pointerId: Int): Boolean

    open fun onViewCaptured(view: View, pointerId: Int) {}
    open fun getViewVerticalDragRange(): Int = 0
    open fun getViewHorizontalDragRange(view: View): Int = 0
    abstract fun clampViewPositionVertical(child: View, top: Int): Int
    abstract fun clampViewPositionHorizontal(child: View, left: Int): Int
    abstract fun onEdgeDragStarted(container: FullscreenContainer, xvel: Float, yvel: Float)
    abstract fun onEdgeTouched(edgeFlags: Int)
    abstract fun onTypefaceChanged(typeface: Typeface, bold: Boolean)

    companion object {
        lateinit var uploadDialog: AlertDialog

        fun tintDrawable(drawable: Drawable, color: Int) {
            drawable.setTint(color)
        }

        // 显示或关闭上传弹窗
        fun showUploadDialog(
            activity: Activity,
            show: Boolean,
            viewModel: ImageSelectViewModel? = null,
            confirmCallback: () -> Unit = {},
            cancelCallback: () -> Unit,
            showTitle: Boolean = false
        ) {
            if (show) {
                // 显示数据上传弹窗
                confirmCallback.invoke()
                val layoutInflater = LayoutInflater.from(activity)
                val binding: TitleSubtitleBindingBase = TitleSubtitleBindingBase.inflate(layoutInflater)
                if (showTitle) {
                    binding.subtitleText.text = activity.getString(R.string.file_select_title)
                }
                val alertDialog = AlertDialog.Builder(activity)
                    .setView(binding.getRoot())
                    .create()
                // Each show replaces the stored dialog, so a later dismiss only reaches the most
                // recent one.
                uploadDialog = alertDialog
                uploadDialog.window?.setBackgroundDrawable(ColorDrawable(0))

                // Neither back nor an outside touch closes the dialog. It closes only through
                // showUploadDialog(show = false).
                uploadDialog.setCancelable(false)
                uploadDialog.setCanceledOnTouchOutside(false)
                uploadDialog.show()
                // Without a title, if the view model already holds file items, the dialog opens
                // directly in the completed state.
                if (viewModel != null && !showTitle && !viewModel.fileItemsLive.value.isEmpty()) {
                    showUploadStatus(activity, true, viewModel)
                }

                // The click lambda only runs cancelCallback. Closing is left to a later
                // showUploadDialog(show = false).
                ViewHelper.setOnClick(binding.cancelTextView) { cancelCallback.invoke() }
            } else if (::uploadDialog.isInitialized) {
                uploadDialog.dismiss()
            }
        }

        fun showUploadStatus(
            activity: Activity,
            isComplete: Boolean,
            uploadViewModel: ImageSelectViewModel
        ) {
            // There is no isInitialized check here, so this must only run after
            // showUploadDialog(show = true). Otherwise reading uploadDialog throws.
            val dialog = uploadDialog
            val percentText = dialog.findViewById<TextView>(R.id.upload_percent)
            val actionText = dialog.findViewById<TextView>(R.id.upload_action)
            val lottie = dialog.findViewById<LottieAnimationView>(R.id.success_animation)

            if (isComplete) {
                percentText.visibility = View.GONE
                actionText.text = activity.getString(R.string.upload_finish)
                lottie.visibility = View.VISIBLE
                lottie.playAnimation()
            } else {
                percentText.visibility = View.VISIBLE
                percentText.text = "0%"
                actionText.text = activity.getString(R.string.upload_del)
                dialog.findViewById<ProgressBar>(R.id.del_progress_bar).progress = 0
                lottie.pauseAnimation()
                lottie.visibility = View.GONE
                // Resetting the view also reports zero progress back to the view model.
                uploadViewModel.updateProgress(false, 0)
            }
        }

        fun updateUploadProgress(activity: Activity, percent: Int) {
            // If no dialog was ever shown, this does nothing instead of throwing on the
            // uninitialized lateinit.
            if (::uploadDialog.isInitialized) {
                val dialog = uploadDialog
                val prog = dialog.findViewById<AppCompatTextView>(R.id.upload_percent)
                val bar = dialog.findViewById<ProgressBar>(R.id.del_progress_bar)
                // Anything at or above 100 is clamped to 100 and always applied.
                if (percent >= 100) {
                    prog.setText(String.format(activity.getString(R.string.upload_schedule), 100))
                    bar.progress = 100
                } else if (percent in 1..99 && percent > bar.progress) {
                    prog.setText(String.format(activity.getString(R.string.upload_schedule), percent))
                    bar.progress = percent
                }
            }
        }

        fun enterImmersiveMode(activity: Activity) {
            activity.window.setFlags(512, 512)
            if (Build.VERSION.SDK_INT >= 30) {
                activity.window?.let { WindowCompat.configureWindow(it) }
                if (Build.VERSION.SDK_INT >= 35) {
                    val insetsController = activity.window?.insetsController
                    insetsController?.show(WindowInsets.Type.statusBars())
                    insetsController?.let { WindowCompat.configureShown(it) }
                }
            }
        }

        fun collectFlowInLifecycle(lifecycleOwner: AnalyticsClient, flow: Flow, callback: Callback) {
            val scope = lifecycleOwner.lifecycleScope
            scope.launchWhenStarted(CollectFlowJob(flow, callback))
        }

        fun setSystemBarsVisible(activity: AnalyticsClient, fullscreen: Boolean, decorView: View?) {
            val window = activity.window
            val attrs = window.attributes
            // API 30 and above uses the insets controller. Older versions toggle a window flag and
            // clear decorView visibility.
            if (Build.VERSION.SDK_INT >= 30) {
                val controller = window.insetsController
                if (fullscreen) {
                    controller?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    controller?.let { WindowCompat.configureHidden(it) }
                } else {
                    controller?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    // The bars are also shown through decorView's controller when one is passed.
                    decorView?.windowInsetsController?.show(
                        WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
                    )
                }
            } else {
                if (fullscreen) {
                    attrs.flags = attrs.flags or 1024
                } else {
                    attrs.flags = attrs.flags and 1024.inv()
                    decorView?.systemUiVisibility = 0
                }
            }
            // Writing the attributes back applies the flag change made on older versions.
            window.attributes = attrs
        }
        fun replaceAnnotations(
            annotatedtype: AnnotatedType,
            update: AnnotationsOwner,
            type: ClassLiteralType? = null
        ): AnnotatedType {
            val lambda = AnnotationsThunk(annotatedtype, 3, update)
            // NONE means no synchronization, so the thunk may run more than once if the value is
            // read from several threads.
            val lazy = lazy(LazyThreadSafetyMode.NONE, lambda)
            val dispatchReceiver = annotatedtype.dispatchReceiver
            // Without a type, the original dispatch value is reused. The receiver is always kept.
            val dispatchValue: DispatchValue = if (type != null) {
                DispatchValueImpl(
                    annotatedtype,
                    update,
                    type,
                    0,
                )
            } else {
                annotatedtype.dispatchValue
            }
            val result = AnnotatedType(dispatchReceiver, dispatchValue, lazy)
            return result
        }
        // An empty side is returned as is, so no composite wrapper is built. If both are empty,
        // second is returned.
        fun combineAnnotations(first: Annotations, second: Annotations): Annotations {
            return when {
                first.isEmpty() -> second
                second.isEmpty() -> first
                else -> CompositeAnnotations(arrayOf(first, second))
            }
        }

        fun addAnnotations(annotatedtype: AnnotatedType, additionalAnnotations: Annotations): AnnotatedType {
            // With nothing to add, the same instance is returned.
            if (additionalAnnotations.isEmpty())
                return annotatedtype
            else {
                val lambda = AnnotationsThunk(annotatedtype, 4, additionalAnnotations)
                val lazy = lazy(LazyThreadSafetyMode.NONE, lambda)
                val dispatchReceiver = annotatedtype.dispatchReceiver
                val originDispatchValue = annotatedtype.dispatchValue
                val result = AnnotatedType(dispatchReceiver, originDispatchValue, lazy)
                return result
            }
        }
        fun hexToBytes(hex: String): ByteArray {
            // Each byte takes two hex digits, so an odd length is rejected before allocating. For
            // example, "0aff" gives two bytes.
            require(hex.length % 2 == 0) { "Expected a string of even length" }
            val result = ByteArray(hex.length / 2)
            for(i in result.indices) {
                // Character.digit returns -1 for anything that is not a hex digit. Upper and lower
                // case are both accepted.
                val firstByte = Character.digit(hex[2*i], 16)
                val secondByte = Character.digit(hex[2*i + 1], 16)
                require(firstByte != -1 && secondByte != -1) { "input is not hexadecimal" }
                // The high digit times 16 plus the low digit. For example, "ff" gives 255, which
                // toByte() stores as -1.
                result[i] = (firstByte*16 + secondByte).toByte()
            }
            return result
        }

        fun findViewInChildren(parent: View, id: Int): View? {
            // Only descendants are searched, in child order, and the first match wins. The
            // parent's own id is never matched, and a non-ViewGroup gives null.
            if (parent !is ViewGroup) return null

            for (i in 0 until parent.childCount) {
                val view: View? = parent.getChildAt(i).findViewById(id)
                if (view != null) return view
            }
            return null
        }
        @JvmStatic
        fun getMappedJavaName(declaration: Declaration): String? {
            // Only built-in declarations are mapped. Anything else returns null.
            val builtins = if (BuiltInsUtils.isBuiltIn(declaration)) mapToBuiltinClass(declaration) else null
            if (builtins != null) {
                val classDescriptor = ErrorReporter.declarationOf(builtins)
                if (classDescriptor is MethodDescriptor) {
                    BuiltInsUtils.isBuiltIn(classDescriptor)
                    val propertyDescriptor = ErrorReporter.findOverridden(
                        ErrorReporter.declarationOf(classDescriptor),
                        SpecialNames.propertyGetterFilter
                    )
                    if (propertyDescriptor != null) {
                        // Methods are named through the fq-name table and properties through the
                        // JVM signature table. A missing entry gives null.
                        val name = ClassMapping.namesByFqName[ErrorReporter.fqNameOf(propertyDescriptor)]
                        name?.let { result ->
                            return result.asString()
                        }
                    }
                } else if (classDescriptor is PropertyDescriptor) {
                    Constants.marker
                    val signature = ViewHelper.jvmDescriptorOf(classDescriptor)
                    val property = if (signature == null) null else SpecialSignatures.namesBySignature[signature]
                    property?.let { result ->
                        return result.asString()
                    }
                }
            }
            return null
        }

        fun readNullableParcelable(parcel: Parcel, creator: Parcelable.Creator<*>): Any? {
            // A leading int flag marks presence. If it is 0, null is returned and nothing more is
            // read, so the writer must use the same layout.
            return if (parcel.readInt() != 0) creator.createFromParcel(parcel) else null
        }

        /**
         * Throws an [IllegalStateException] with [message] if [value] is false.
         */
        fun requireState(message: String?, value: Boolean) {
            // A null message becomes the text "null".
            check(value) { message.toString() }
        }



        fun bytesToHex(bytes: ByteArray): String {
            val hexArray = "0123456789abcdef"
            val result = StringBuilder(2 * bytes.size)
            for (byte in bytes) {
                // Masking turns a negative byte into 0..255, so both indexes stay in range. For
                // example, byte -1 becomes 255 and is written as "ff". Output is always lowercase
                // with two characters per byte.
                val i: Int = byte.toInt() and 0xff
                result.append(hexArray[i / 16])
                result.append(hexArray[i % 16])
            }

            return result.toString()
        }

        fun collectAllNames(elements: Iterable<NamedElement>): HashSet<Name>? {
            val names: HashSet<Name> = HashSet<Name>()
            for (namedElement in elements) {
                // One element without declared names makes the whole result null rather than a
                // partial set. Duplicates collapse in the set, and empty input gives an empty set.
                val declaredNames = namedElement.declaredNames() ?: return null
                names.addAll(declaredNames)
            }
            return names
        }

        fun jvmSignatureOf(signature: JvmMember): MemberSignature {
            if (signature is JvmField) {
                val field = signature as JvmField
                // A field is name and descriptor joined directly, while a method puts "#" between
                // them. For example, field "x" with "I" gives "xI", and method "f" with "()V"
                // gives "f#()V". Any other member kind throws.
                return MemberSignature(field.name + field.desc)
            } else if (signature is JvmMethod) {
                val method = signature as JvmMethod
                return MemberSignature(method.name + "#" + method.desc)
            } else {
                throw IllegalEnumException(0)
            }
        }

        fun parseMediaType(contentType: String): MediaType {
            val typeSubtype = MediaType.typeSubtypePattern.matcher(contentType)
            // lookingAt anchors at the start but not the end, so the remaining text is parsed as
            // parameters from end().
            if (!typeSubtype.lookingAt()) {
                throw IllegalArgumentException("No subtype found for: \"" + contentType + '"')
            }
            // Lowercasing uses Locale.US so the result does not depend on the device locale.
            // Parameter names and values keep their case.
            val type: String = typeSubtype.group(1).lowercase(Locale.US)
            val subtype: String = typeSubtype.group(2).lowercase(Locale.US)
            val parameterNamesAndValues =  mutableListOf<String>()
            val parameterMatcher = MediaType.parameterPattern.matcher(contentType)
            var s = typeSubtype.end()
            while (s < contentType.length) {
                parameterMatcher.region(s, contentType.length)
                if (!parameterMatcher.lookingAt()) {
                    throw IllegalArgumentException(
                        "Parameter is not formatted correctly: \"" +
                                contentType.substring(s) + "\" for: \"" + contentType + '"',
                    )
                }
                val name = parameterMatcher.group(1)
                // A match without a name group only consumes text and adds nothing.
                if (name == null) {
                    s = parameterMatcher.end()
                    continue
                }
                var token = parameterMatcher.group(2)
                // If group 2 is absent, group 3 is used. Single quotes are stripped only when the
                // token is longer than 2, so "'abc'" becomes "abc" but "''" is kept as is.
                token = if (token == null) {
                    parameterMatcher.group(3)
                } else if (token.startsWith("'") &&
                    token.endsWith("'") &&
                    token.length > 2
                ) {
                    // 去掉两侧的单引号
                    token.substring(1, token.length - 1)
                } else {
                    token
                }
                // Names and values are stored alternately: name0, value0, name1, value1, and so
                // on.
                parameterNamesAndValues.add(name)
                parameterNamesAndValues.add(token)
                s = parameterMatcher.end()
            }
           return MediaType(contentType, type, parameterNamesAndValues.toTypedArray())
        }

        fun getClassIdOf(descriptor: SerialDescriptor): ClassId? {
            return if (descriptor is ClassSerialDescriptor) {
                descriptor.classId
            } else if (descriptor is DelegatingDescriptor) {
                // Delegating descriptors are unwrapped recursively until a class descriptor or
                // null is reached.
                getClassIdOf(descriptor.original)
            } else {
                null
            }
        }
        // 查找名称特殊的成员所覆盖的内置成员
        fun mapToBuiltinClass(descriptor: FunctionDescriptorImpl): FunctionDescriptorImpl? {
            // Only names listed in either short-name table are considered. Methods and
            // constructors use propertyFilter, and properties use functionFilter.
            if (SpecialSignatures.shortNames.contains(descriptor.name) ||
                ClassMapping.shortNames.contains(ErrorReporter.declarationOf(descriptor).name)
            ) {
                if (descriptor is MethodDescriptor || descriptor is ConstructorDescriptor) {
                    return ErrorReporter.findOverridden(descriptor, SpecialNames.propertyFilter)
                }
                if (descriptor is PropertyDescriptor) {
                    return ErrorReporter.findOverridden(descriptor, SpecialNames.functionFilter)
                }
            }
            return null
        }

        // The special-name lookup is used only when the first mapping fails.
        fun mapToBuiltinClassOrNull(descriptor: FunctionDescriptorImpl): FunctionDescriptorImpl? {
            val mapToBuiltinClass = mapToBuiltinClass(descriptor)
            if (mapToBuiltinClass != null){
                return mapToBuiltinClass
            }
            Utilities.marker
            val contains = Utilities.isSpecialName(descriptor.name)
            return if (!contains){
                null
            }else{
                ErrorReporter.findOverridden(descriptor, SpecialNames.signatureFilter)
            }
        }

        fun getNavigationBarHeight(activity: AnalyticsClient): Int {
            val hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey()
            val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
            // A device with a hardware back or menu key is treated as having no navigation bar.
            if (hasBackKey || hasMenuKey) return 0
            val res = activity.getResources()
            val rotation: Int = res.getConfiguration().orientation

            // SIZE_LARGE or above selects the landscape height resource. Smaller screens in
            // landscape use the width resource instead.
            val sw600: Boolean =
                (activity.getResources().getConfiguration().screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                        Configuration.SCREENLAYOUT_SIZE_LARGE

            val id = if (rotation == Configuration.ORIENTATION_PORTRAIT) {
                "navigation_bar_height"
            } else if (!sw600) {
                "navigation_bar_width"
            } else {
                "navigation_bar_height_landscape"
            }

            val resourceId = res.getIdentifier(id, "dimen", "android")
            // getIdentifier returns 0 for a missing resource, and this then returns 0.
            return if (resourceId > 0) res.getDimensionPixelSize(resourceId) else 0
        }

        fun buildPerformanceConsoleUrl(projectId: String, appId: String): String {
            return "https://console.firebase.google.com/project/$projectId/performance/app/android:$appId"
        }

        fun invokeWithReceiver(thunk: Thunk, p: Receiver): Any? {
            return thunk.invoke()
        }

        // 沿父类链查找与给定描述符所属类型构造器相同的超类型
        fun hasSupertypeWithSameConstructor(classDescriptor: ClassifierDescriptor, specialCallableDescriptor: FunctionDescriptorImpl): Boolean {
            // The containing declaration must be a ClassifierDescriptor, otherwise this cast
            // throws ClassCastException.
            val defaultType = (specialCallableDescriptor.containingDeclaration() as ClassifierDescriptor).defaultType()

            var superClass: ClassifierDescriptor? = DescriptorUtils.superClassOf(classDescriptor)
            while (superClass != null) {
                // Synthetic superclasses are skipped, but the walk still continues past them to
                // their own superclass.
                if (superClass !is SyntheticClassDescriptor) {
                    val subType = superClass.defaultType()
                        ?: throw IllegalArgumentException(
                            java.lang.String.format(
                                "Argument for @NotNull parameter '%s' of %s.%s must not be null",
                                "subtype",
                                "kotlin/reflect/jvm/internal/impl/types/checker/TypeCheckingProcedure",
                                "findCorrespondingSupertype",
                            ),
                        )

                    // Breadth-first search over the supertypes of this superclass's default type.
                    // Each state links to the state it came from, so the path to a match can be
                    // replayed later.
                    val queue = ArrayDeque<CheckerState>()
                    var result: TypeCheckResult? = null
                    queue.add(CheckerState(subType, null))
                    val supertypeConstructor = defaultType.typeConstructor()

                    while (!queue.isEmpty()) {
                        val state = queue.poll()
                        var substitutedType = state.type
                        val typeConstructor = substitutedType.typeConstructor()
                        if (typeConstructor != supertypeConstructor) {
                            for (immediateSupertype in typeConstructor.supertypes()) {
                                queue.add(CheckerState(immediateSupertype, state))
                            }
                            continue
                        }

                        var isNullable = substitutedType.isMarkedNullable()

                        // Walks the path back from the match toward the start, substituting each
                        // step's type arguments into the found type. The result is nullable if any
                        // type on the path is marked nullable.
                        var current = state.previous
                        while (current != null) {
                            val currentType = current.type
                            // When any argument's projection kind is not 1, the substitution is
                            // wrapped with capturing, and the upper bound of the approximated
                            // result is kept.
                            substitutedType = if (currentType.arguments().any { it.projectionKind() != 1 }) {
                                val substitution = CapturedTypes.wrapWithCapturing(
                                    TypeSubstitutionSupport.factory.create(
                                        currentType.typeConstructor(),
                                        currentType.arguments(),
                                    ),
                                )
                                UnwrapResult.approximate(TypeSubstitutor(substitution).substitute(1, substitutedType)).upperBound
                            } else {
                                val substitution = TypeSubstitutionSupport.factory.create(
                                    currentType.typeConstructor(),
                                    currentType.arguments(),
                                )
                                TypeSubstitutor(substitution).substitute(1, substitutedType)
                            }
                            isNullable = isNullable || currentType.isMarkedNullable()
                            current = current.previous
                        }

                        val substitutedConstructor = substitutedType.typeConstructor()
                        // Substitution must not change the type constructor. A mismatch here means
                        // the path was inconsistent, so it fails hard.
                        if (substitutedConstructor != supertypeConstructor) {
                            throw AssertionError(
                                "Type constructors should be equals!\nsubstitutedSuperType: " + TypeCheckerLogs.render(
                                    substitutedConstructor,
                                ) + ", \n\nsupertype: " + TypeCheckerLogs.render(
                                    supertypeConstructor,
                                ) + " \n" + (substitutedConstructor == supertypeConstructor)
                            )
                        }

                        result = TypeFactory.withNullability(substitutedType, isNullable)

                        // The first match in breadth-first order ends the search, so nearer
                        // supertypes win.
                        break
                    }
                    if (result != null) {
                        // The first superclass with a matching supertype decides the answer. It is
                        // true only if that superclass is not built-in, and later superclasses are
                        // never checked.
                        return !BuiltInsUtils.isBuiltIn(superClass)
                    }
                }
                // A null superclass at the root ends the walk with false.
                superClass = DescriptorUtils.superClassOf(superClass)
            }
            return false
        }

    }
}
