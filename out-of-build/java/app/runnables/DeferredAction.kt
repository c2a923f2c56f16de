/*
 * Runs one of several deferred jobs selected by actionType. Each job casts context to the type it
 * needs, so a wrong pairing fails with ClassCastException. Most cases either return the result of
 * Parameters.of, inflate a fragment's view binding, or trigger a side effect and return Unit. Any
 * unmatched value wraps context in a DataStoreWrapper. Case 7 is the heavy path: from a
 * ClassLoader it collects class path directories and jar files. For each jar it reads the
 * end-of-central-directory record, an optional zip64 record and the central directory entries, and
 * it returns the jar results ahead of the directory ones.
 */
package app.runnables

import android.content.Intent
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.databinding.BcuiFragmentBottomSheetBinding
import at.privatra.sdk.ui.databinding.BcuiFragmentCardBinding
import at.privatra.sdk.ui.databinding.BcuiFragmentCardCellBinding
import at.privatra.sdk.ui.databinding.BcuiFragmentChooseProductBinding
import at.privatra.sdk.ui.databinding.BcuiFragmentGenericChooserBinding
import at.privatra.sdk.ui.databinding.BcuiFragmentSettingsBinding
import at.privatra.sdk.ui.features.prisano.product.ChooseProductFragmentImpl
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetFragmentImpl
import at.privatra.sdk.ui.features.card.BCUiCardFragmentImpl
import at.privatra.sdk.ui.features.card.cardcell.CardCellFragment
import at.privatra.sdk.ui.features.genericchooser.GenericChooserFragmentImpl
import at.privatra.sdk.ui.features.legal.BCUiLegalViewModel
import at.privatra.sdk.ui.features.provider.BCUiCameraProviderImpl
import at.privatra.sdk.ui.features.settings.BCUiSettingsFragmentImpl
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragmentImpl
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragmentImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import legal.LegalViewModelBlock
import storage.DataStoreWrapper
import util.Parameters
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URL
import java.util.Collections

/**
 * Holds no state beyond its two constructor values, so each call repeats the work of its case.
 */
class DeferredAction(private val context: Any, private val actionType: Int) :
    () -> Any {
    override fun invoke(): Any {
        when (actionType) {
            0 -> {
                val fragment = context as BCUiVasWebViewFragmentImpl
                // Cases 0, 2 and 8 return Parameters.of applied to the cast context without
                // calling anything else on it.
                return Parameters.of(fragment)
            }
            1 -> {
                val repository = context as CardRepositoryImpl
                // Runs only for its side effect, so the result is always Unit.
                repository.updateCardModels()
                return Unit
            }
            2 -> {
                val fragment = context as BCUiWebViewFragmentImpl
                return Parameters.of(fragment)
            }
            3 -> {
                val fragment = context as ChooseProductFragmentImpl
                // The binding is inflated with no parent and not attached, leaving placement of
                // its root view to the caller. Cases 4, 5, 6, 9 and 12 follow the same pattern.
                return BcuiFragmentChooseProductBinding.inflate(fragment.getLayoutInflater(), null, false)
            }
            4 -> {
                val fragment = context as BottomSheetFragmentImpl
                return BcuiFragmentBottomSheetBinding.inflate(fragment.getLayoutInflater(), null, false)
            }
            5 -> {
                val fragment = context as BCUiCardFragmentImpl
                return BcuiFragmentCardBinding.inflate(fragment.getLayoutInflater(), null, false)
            }
            6 -> {
                val fragment = context as CardCellFragment
                return BcuiFragmentCardCellBinding.inflate(fragment.getLayoutInflater(), null, false)
            }
            7 -> {
                val loader = context as ClassLoader
                val results = mutableListOf<Any>()

                // Class path directories, rooted on the system file system
                val resourceEnum = loader.getResources("")
                val resources = Collections.list(resourceEnum)
                for (url: URL in resources) {
                    // Only URLs with the file protocol are turned into paths; any other protocol
                    // is skipped.
                    if (url.protocol == "file") {
                        // Each directory becomes a Pair of jf.j.a and this path in results, which
                        // is appended after zipFiles.
                        val path = io.flutter.plugins.camerax.c.q(File(url.toURI()))
                        results.add(Pair(jf.j.a, path))
                    }
                }

                // Class path jar files, each opened as a zip file system
                val manifestEnum = loader.getResources("META-INF/MANIFEST.MF")
                val manifests = Collections.list(manifestEnum)
                val zipFiles = mutableListOf<Any>()
                // Jar URLs here have the jar:file:...!/META-INF/MANIFEST.MF form, so only jars
                // that contain a manifest are reached.
                for (url in manifests) {
                    val urlString = url.toString()
                    if (urlString.startsWith("jar:file:")) {
                        val bangIndex = urlString.indexOf("!")
                        // URLs without a '!' separator are skipped silently.
                        if (bangIndex != -1) {
                            // Example: for jar:file:/x/lib.jar!/META-INF/MANIFEST.MF, taking the
                            // substring from index 4 up to the bang gives file:/x/lib.jar, which
                            // URI.create and File turn into /x/lib.jar.
                            val jarPath = urlString.substring("jar:".length, bangIndex)
                            val path = io.flutter.plugins.camerax.c.q(File(URI.create(jarPath)))
                            val fileSystem = jf.j.a
                            val zipFileSystem = fileSystem.h(path).use { fileHandle ->
                                // Scan backwards for the end of central directory record
                                var scanOffset = fileHandle.size() - 22
                                // 22 is the fixed length read below: a 4-byte signature, four
                                // 2-byte counts, 4 skipped bytes, a 4-byte offset and a 2-byte
                                // comment length. A smaller file cannot hold the record.
                                if (scanOffset < 0L) {
                                    throw IOException("not a zip: size=" + fileHandle.size())
                                }
                                // The comment length is an unsigned 16-bit field, at most 65535,
                                // so scanning back 65536 bytes covers the longest comment. For
                                // example, a 100,000-byte file starts at 99,978 and stops at
                                // 34,442, while a 1,000-byte file stops at 0.
                                val stopOffset = Math.max(scanOffset - 65536L, 0L)
                                lateinit var eocdSource: jf.s_2
                                while (true) {
                                    // Each step reads one little-endian int at scanOffset and
                                    // moves back one byte on a miss, so the match nearest the end
                                    // wins.
                                    val candidate = u7.qa_2.a(fileHandle.b(scanOffset))
                                    val found = try {
                                        candidate.readIntLe() == 101010256
                                    } catch (e: Throwable) {
                                        // The candidate is closed before rethrowing so a failed
                                        // read does not leave it open.
                                        candidate.close()
                                        throw e
                                    }
                                    if (found) {
                                        // The matching source stays open, just past the signature,
                                        // for the field reads below, and use closes it there.
                                        eocdSource = candidate
                                        break
                                    }
                                    candidate.close()
                                    scanOffset -= 1L
                                    if (scanOffset < stopOffset) {
                                        throw IOException("not a zip: end of central directory signature not found")
                                    }
                                }

                                var commentByteCount = 0
                                var record = eocdSource.use { source ->
                                    val diskNumber = source.readShortLe().toInt() and 0xffff
                                    val diskWithCentralDir = source.readShortLe().toInt() and 0xffff
                                    val entryCount = (source.readShortLe().toInt() and 0xffff).toLong()
                                    val totalEntryCount = (source.readShortLe().toInt() and 0xffff).toLong()
                                    // Only single-disk archives pass: the entry count here must
                                    // equal the total, and both disk numbers must be 0.
                                    if (entryCount != totalEntryCount || diskNumber != 0 || diskWithCentralDir != 0) {
                                        throw IOException("unsupported zip: spanned")
                                    }
                                    // Skips 4 bytes that nothing here uses.
                                    source.skip(4L)
                                    // Masking with 0xffffffffL keeps offsets between 2 GiB and 4
                                    // GiB positive as a Long.
                                    val centralDirectoryOffset = source.readIntLe().toLong() and 0xffffffffL
                                    // commentByteCount lives outside this block because the zip64
                                    // branch has no such field and reuses this value.
                                    commentByteCount = source.readShortLe().toInt() and 0xffff
                                    val eocd = kf.c(entryCount, centralDirectoryOffset, commentByteCount)
                                    // The comment is read only to consume it, and its text is
                                    // discarded.
                                    source.readUtf8(commentByteCount.toLong())
                                    eocd
                                }

                                // A zip64 locator right before the record replaces it with the zip64 record
                                val zip64LocatorOffset = scanOffset - 20
                                // 20 is the locator's length as read below: a 4-byte signature,
                                // 4-byte disk number, 8-byte offset and 4-byte disk count, so it
                                // would end exactly where the record starts. An offset of 0 or
                                // less is not checked.
                                if (zip64LocatorOffset > 0L) {
                                    u7.qa_2.a(fileHandle.b(zip64LocatorOffset)).use { locator ->
                                        if (locator.readIntLe() == 117853008) {
                                            val diskWithZip64Record = locator.readIntLe()
                                            val zip64RecordOffset = locator.readLongLe()
                                            // The trailing int must be 1 and the zip64 record must
                                            // sit on disk 0; anything else is rejected as spanned.
                                            if (locator.readIntLe() != 1 || diskWithZip64Record != 0) {
                                                throw IOException("unsupported zip: spanned")
                                            }
                                            u7.qa_2.a(fileHandle.b(zip64RecordOffset)).use { zip64 ->
                                                val signature = zip64.readIntLe()
                                                // The message shows both the expected and the actual
                                                // signature, each formatted by kf.a_2.b.
                                                if (signature != 101075792) {
                                                    throw IOException(
                                                        "bad zip: expected " + kf.a_2.b(101075792) +
                                                            " but was " + kf.a_2.b(signature)
                                                    )
                                                }
                                                // After the skipped 12 bytes come two 4-byte disk
                                                // numbers and two 8-byte counts, which must agree as
                                                // in the plain record.
                                                zip64.skip(12L)
                                                val diskNumber = zip64.readIntLe()
                                                val diskWithCentralDir = zip64.readIntLe()
                                                val entryCount = zip64.readLongLe()
                                                if (entryCount != zip64.readLongLe() || diskNumber != 0 ||
                                                    diskWithCentralDir != 0
                                                ) {
                                                    throw IOException("unsupported zip: spanned")
                                                }
                                                // Skips 8 more bytes to reach the central directory
                                                // offset, which is read as a full Long with no mask.
                                                zip64.skip(8L)
                                                val centralDirectoryOffset = zip64.readLongLe()
                                                // The zip64 values replace the plain record
                                                // wholesale and keep only the comment length read
                                                // earlier.
                                                record = kf.c(entryCount, centralDirectoryOffset, commentByteCount)
                                            }
                                        }
                                    }
                                }

                                // Read the central directory entries
                                val centralDirectoryOffset = record.b
                                // record.b and record.a hold the second and first kf.c arguments,
                                // used here as the central directory offset and the entry count.
                                val entries = mutableListOf<kf.f>()
                                u7.qa_2.a(fileHandle.b(centralDirectoryOffset)).use { source ->
                                    val entryCount = record.a
                                    var index = 0L
                                    // All entries are parsed in sequence from one source, so
                                    // exactly record.a entries are consumed; the Long counter
                                    // matches a zip64 count.
                                    while (index < entryCount) {
                                        val entry = kf.a_2.c(source)
                                        // A bad entry aborts the whole invoke call, since nothing
                                        // here catches the IOException.
                                        if (entry.g >= centralDirectoryOffset) {
                                            throw IOException("bad zip: local file header offset >= central directory offset")
                                        }
                                        // Every entry is read to advance the source, but only
                                        // those for which io.flutter.plugins.camerax.e.e(entry.a)
                                        // is true are kept.
                                        if (io.flutter.plugins.camerax.e.e(entry.a)) {
                                            entries.add(entry)
                                        }
                                        index += 1L
                                    }
                                }
                                // This last expression of use becomes zipFileSystem, and the
                                // handle from fileSystem.h(path) is closed on leaving use, after
                                // all reads.
                                jf.x_2(path, fileSystem, kf.a_2.a(entries))
                            }
                            // Each jar adds a Pair of that value and kf.e.c_2.
                            zipFiles.add(Pair(zipFileSystem, kf.e.c_2))
                        }
                    }
                }

                // Jar pairs come first and directory pairs follow; for example, two jars and one
                // directory give three pairs in that order.
                return zipFiles + results
            }
            8 -> {
                val handle = context as SavedStateHandle
                return Parameters.of(handle)
            }
            9 -> {
                val fragment = context as GenericChooserFragmentImpl
                return BcuiFragmentGenericChooserBinding.inflate(fragment.getLayoutInflater(), null, false)
            }
            10 -> {
                val viewModel = context as BCUiLegalViewModel
                viewModel.navigationEvents.raise(BackNavigationRequest())
                // Back navigation is raised before the block starts. The block runs in
                // viewModelScope, so it is cancelled when the view model is cleared.
                @Suppress("UNCHECKED_CAST")
                viewModel.viewModelScope.launch(
                    block = LegalViewModelBlock(viewModel, null) as suspend CoroutineScope.() -> Unit
                )
                return Unit
            }
            11 -> {
                val provider = context as BCUiCameraProviderImpl
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                intent.addCategory("android.intent.category.DEFAULT")
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when provider.context is not
                // an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // The package: URI points the settings screen at this app's own details page.
                intent.setData(Uri.parse("package:" + provider.context.getPackageName()))
                provider.context.startActivity(intent)
                return Unit
            }
            12 -> {
                val fragment = context as BCUiSettingsFragmentImpl
                return BcuiFragmentSettingsBinding.inflate(fragment.getLayoutInflater(), null, false)
            }
            else -> {
                // Any actionType outside 0 to 12, including negatives, lands here. The cast still
                // checks for DataStore, and only its type argument goes unchecked.
                @Suppress("UNCHECKED_CAST")
                return DataStoreWrapper(context as DataStore<Any>)
            }
        }
    }
}
