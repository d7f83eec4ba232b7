/*
 * Holds the app's third-party notices as one Markdown string constant, read as NoticesSource.TEXT;
 * the object has no state or methods, so there is no call order to keep.
 */
package com.telronix.ui.about

/**
 * The third-party notices, as Markdown text.
 */
object NoticesSource {
    /**
     * Built as a chain of string literals joined with +, which Kotlin folds into one compile-time
     * constant, as const val requires; a non-constant piece, such as a function call or a template
     * naming a non-const value, would not compile. Each source line ends with its own "\n", so the
     * Markdown line breaks are explicit: every heading and table row needs its own, and list
     * continuation lines keep their two leading spaces. The leading and trailing empty literals
     * add no characters; they only let every row take the same form. Quotes inside the text are
     * escaped as \".
     */
    const val TEXT: String = "" +
        "# Third-party notices" + "\n" +
        "" + "\n" +
        "TelroNix is distributed under the GNU General Public License, version 3 or (at your option) any" + "\n" +
        "later version (GPL-3.0-or-later), with the additional permission for OpenSSL in" + "\n" +
        "[LICENSE-OPENSSL-EXCEPTION.md](LICENSE-OPENSSL-EXCEPTION.md). It also contains or depends on the" + "\n" +
        "components below. Their copyrights remain with their respective authors, and their licence terms" + "\n" +
        "continue to apply." + "\n" +
        "" + "\n" +
        "The Android app (phone and TV) and the desktop app (Windows, Linux and macOS) ship different components," + "\n" +
        "so each has its own section. Libraries both use are listed once, under \"Shared\"." + "\n" +
        "" + "\n" +
        "## Android" + "\n" +
        "" + "\n" +
        "### NextLib Media3 Extensions 1.11.1-0.16.0" + "\n" +
        "" + "\n" +
        "- Author: Dana Whitfield and contributors" + "\n" +
        "- Licence: GNU General Public License version 3" + "\n" +
        "- Source: <https://github.com/anilbeesetti/nextlib/tree/v1.11.1-0.16.0>" + "\n" +
        "- Exact commit: `2dc77cd2d9352bc308aa26782f9c77a320df510b`" + "\n" +
        "" + "\n" +
        "The app's AAR is built from that source by `scripts/build-media3ext.sh`, with TelroNix's patch" + "\n" +
        "`scripts/media3ext/telronix-decoders.patch` applied: it adds FFmpeg's mpeg4, msmpeg4v2," + "\n" +
        "msmpeg4v3, vc1 and mjpeg video decoders to NextLib's `ffmpeg/setup.sh` and maps Media3's MPEG-4" + "\n" +
        "Part 2, DivX, Microsoft MPEG-4, VC-1 and Motion JPEG formats to them, and adds a light video mode" + "\n" +
        "to NextLib's JNI and Java glue (dav1d's frame threads, film grain left out and YV12 frames to the" + "\n" +
        "window, for the formats the app asks it for). The native codec libraries" + "\n" +
        "are built by that `ffmpeg/setup.sh` from these upstream sources:" + "\n" +
        "" + "\n" +
        "- FFmpeg 9.0.1 (libavcodec, libavutil, libswresample, libswscale): LGPL-3.0-or-later for the" + "\n" +
        "  configuration used by NextLib and kept by the patch (`--enable-version3`, without" + "\n" +
        "  `--enable-gpl` or non-free components): <https://ffmpeg.org/releases/ffmpeg-9.0.1.tar.gz>" + "\n" +
        "- dav1d 1.5.4 (the AV1 decoder, linked statically into libavcodec): BSD-2-Clause:" + "\n" +
        "  <https://github.com/videolan/dav1d/tree/1.5.4>" + "\n" +
        "- Mbed TLS 3.6.7: Apache-2.0 selected from its dual licence:" + "\n" +
        "  <https://github.com/Mbed-TLS/mbedtls/tree/mbedtls-3.6.7>. NextLib builds it for FFmpeg's TLS" + "\n" +
        "  protocol in libavformat, which the AAR does not ship, so none of its code is in the app; its" + "\n" +
        "  source is in the archive because the build uses it." + "\n" +
        "" + "\n" +
        "The VP8 and VP9 decoders are FFmpeg's own; libvpx is no longer part of the build." + "\n" +
        "" + "\n" +
        "The corresponding source is one archive, `nextlib-corresponding-source-1.11.1-0.16.0-tm2.tar.gz`," + "\n" +
        "linked as \"nextlib source\" from the notes of every TelroNix release that carries this revision of" + "\n" +
        "the patched build (1.28.x carried the first, `-tm1`, without the light mode). It holds the exact NextLib 1.11.1-0.16.0 source and build scripts, TelroNix's patch and" + "\n" +
        "build script under `telronix/`, and the three upstream source archives above;" + "\n" +
        "`scripts/build-nextlib-source.sh` in this repository rebuilds it from permanent addresses and" + "\n" +
        "SHA-256 sums. Releases up to 1.27.x shipped NextLib's own AAR from Maven Central; their source is" + "\n" +
        "`nextlib-corresponding-source-1.11.1-0.16.0.tar.gz`, attached to 1.27.0." + "\n" +
        "" + "\n" +
        "### TDLib with OpenSSL 1.1.1w" + "\n" +
        "" + "\n" +
        "tdl-coroutines' Android artifact (see \"Shared\") bundles TDLib 1.8.67 native libraries" + "\n" +
        "(`libtdjsonjava.so`), which link OpenSSL 1.1.1w statically." + "\n" +
        "" + "\n" +
        "- OpenSSL 1.1.1w: OpenSSL License and the original SSLeay License (dual licence):" + "\n" +
        "  <https://www.openssl.org/source/old/1.1.1/openssl-1.1.1w.tar.gz>" + "\n" +
        "" + "\n" +
        "As the OpenSSL License requires: this product includes software developed by the OpenSSL Project" + "\n" +
        "for use in the OpenSSL Toolkit (<https://www.openssl.org/>). This product includes cryptographic" + "\n" +
        "software written by Morgan Ashby (m.ashby@mail.example)." + "\n" +
        "" + "\n" +
        "Because the OpenSSL License is not compatible with the GPL, TelroNix's own code carries an" + "\n" +
        "additional permission to be combined with it; see" + "\n" +
        "[LICENSE-OPENSSL-EXCEPTION.md](LICENSE-OPENSSL-EXCEPTION.md)." + "\n" +
        "" + "\n" +
        "### Android libraries" + "\n" +
        "" + "\n" +
        "- AndroidX Core, Activity, Compose, TV Material, Lifecycle, Media3 1.11.1, Leanback, Fragment and" + "\n" +
        "  DataStore: Apache License 2.0: <https://github.com/androidx/androidx>" + "\n" +
        "- Sentry Android SDK 8.61.0 (crash reports, see the privacy page): MIT:" + "\n" +
        "  <https://github.com/getsentry/sentry-java>" + "\n" +
        "- AndroidX MediaRouter 1.8.1 (casting to a TV): Apache License 2.0:" + "\n" +
        "  <https://github.com/androidx/androidx>" + "\n" +
        "- Google Play services Cast framework 22.3.1 (casting to a Chromecast or Google TV), in the APKs" + "\n" +
        "  published on GitHub only: the F-Droid build is made without it and has no Cast button. Google's" + "\n" +
        "  own terms: <https://developers.google.com/terms>, with the Android Software Development Kit" + "\n" +
        "  License for the Play services libraries: <https://developer.android.com/studio/terms>" + "\n" +
        "- Google Play services Auth API Phone 18.1.0 (SMS User Consent, which offers the sign in code from" + "\n" +
        "  an SMS after the viewer allows it), in the APKs published on GitHub only, like the Cast" + "\n" +
        "  framework above, and under the same Google terms" + "\n" +
        "- Android desugared library (`desugar_jdk_libs_nio`) 2.1.5, which brings newer Java APIs to" + "\n" +
        "  Android 6 and 7: GNU General Public License version 2 with the Classpath Exception:" + "\n" +
        "  <https://github.com/google/desugar_jdk_libs>" + "\n" +
        "" + "\n" +
        "## Desktop (Windows, Linux and macOS)" + "\n" +
        "" + "\n" +
        "### mediamp 0.5.2 and its mpv runtime" + "\n" +
        "" + "\n" +
        "- Author: Open Ani and contributors (`org.openani.mediamp`)" + "\n" +
        "- Licence: Apache License 2.0" + "\n" +
        "- Source: <https://github.com/open-ani/mediamp/tree/v0.5.2>" + "\n" +
        "" + "\n" +
        "mediamp's runtime jars for Windows x64 and Linux x64 bundle libmpv, FFmpeg and the shared libraries" + "\n" +
        "they need:" + "\n" +
        "" + "\n" +
        "| Component | Windows x64 | Linux x64 | Licence |" + "\n" +
        "|---|---|---|---|" + "\n" +
        "| mpv (libmpv) | 0.41.0 | 0.41.0 | Windows: LGPL-2.1-or-later. Linux: GPL-2.0-or-later (built with mpv's `gpl` feature) |" + "\n" +
        "| FFmpeg | 8.0.1 (release/8.0, commit `449453a9`) | same | LGPL-2.1-or-later |" + "\n" +
        "| dav1d (static, inside FFmpeg) | 1.5.4 | 1.5.4 | BSD-2-Clause |" + "\n" +
        "| libass | 0.17.5 | 0.17.1 | ISC |" + "\n" +
        "| libplacebo | 7.360.1 | 6.338.2 | LGPL-2.1-or-later |" + "\n" +
        "| Little CMS | 2.19.1 | 2.14 | MIT |" + "\n" +
        "| FreeType | 2.15.0 | 2.13.2 | FTL or GPL-2.0-or-later |" + "\n" +
        "| FriBidi | 1.0.17 | 1.0.13 | LGPL-2.1-or-later |" + "\n" +
        "| HarfBuzz | 14.6.0 | 8.3.0 | MIT |" + "\n" +
        "| Graphite2 | 1.3.15 | 1.3.14 | LGPL-2.1-or-later |" + "\n" +
        "| libunibreak | 7.0 | 5.1 | Zlib |" + "\n" +
        "| libpng | 1.6.59 | 1.6.43 | libpng-2.0 |" + "\n" +
        "| zlib | 1.3.2 | 1.3 | Zlib |" + "\n" +
        "| bzip2 | 1.0.8 | 1.0.8 | bzip2-1.0.6 |" + "\n" +
        "| Brotli | 1.2.0 | 1.1.0 | MIT |" + "\n" +
        "| GLib | 2.90.1 | 2.80.0 | LGPL-2.1-or-later |" + "\n" +
        "| PCRE2 | 10.49 | 10.42 | BSD-3-Clause |" + "\n" +
        "| OpenSSL | 3.6.5 | 3.0.13 | Apache-2.0 |" + "\n" +
        "| shaderc, with glslang 16.3.0 and SPIRV-Tools 1.4.363.0 inside | 2026.4 | not shipped | Apache-2.0; glslang BSD-3-Clause and others |" + "\n" +
        "| SPIRV-Cross | 1.4.363.0 | not shipped | Apache-2.0 |" + "\n" +
        "| Vulkan loader | 1.4.363.0 | not shipped | Apache-2.0 |" + "\n" +
        "| libdovi | 3.4.0 | not shipped | MIT |" + "\n" +
        "| Fontconfig | 2.18.3 | from the system | HPND-style Fontconfig licence |" + "\n" +
        "| Expat | 2.9.0 | not shipped | MIT |" + "\n" +
        "| GNU libintl (gettext) | 1.0 | not shipped | LGPL-2.1-or-later |" + "\n" +
        "| GNU libiconv | 1.19 | not shipped | LGPL-2.1-or-later |" + "\n" +
        "| GCC runtime (libgcc_s, libstdc++) | 16.2.0 | from the system | GPL-3.0-or-later WITH GCC-exception-3.1 |" + "\n" +
        "| winpthreads | 14.0.0 | not shipped | MIT and BSD-3-Clause-Clear |" + "\n" +
        "| libva | not shipped | 2.20.0 | MIT |" + "\n" +
        "| libxcb (dri3), libXext, libXfixes, libXpresent, libXrandr, libXrender, libXss | not shipped | Ubuntu 24.04 versions | MIT |" + "\n" +
        "" + "\n" +
        "The Windows libraries are MSYS2 UCRT64 packages and the Linux ones Ubuntu 24.04 packages; mpv," + "\n" +
        "FFmpeg and dav1d are built from source by mediamp. The corresponding source of every row, with the" + "\n" +
        "exact package versions, MSYS2's and Ubuntu's patches and mediamp's build scripts, is one archive," + "\n" +
        "`mediamp-corresponding-source-0.5.2.tar.gz`, linked as \"mediamp source\" from every TelroNix release's" + "\n" +
        "notes. `scripts/build-mediamp-source.sh` in this repository rebuilds it from permanent addresses" + "\n" +
        "and SHA-256 sums, and its README lists each file. It stays the right archive for as long as" + "\n" +
        "TelroNix bundles mediamp 0.5.2. Earlier releases bundled mediamp 0.5.0 and link its archives on" + "\n" +
        "1.24.0 (Windows and Linux) and 1.26.0 (macOS)." + "\n" +
        "" + "\n" +
        "The macOS Apple Silicon build (a preview, from 1.26.0) bundles mediamp's macos-arm64 runtime" + "\n" +
        "instead. mpv, FFmpeg and dav1d are the same as above, built without mpv's `gpl` feature (so mpv is" + "\n" +
        "LGPL-2.1-or-later there); the other libraries are Homebrew bottles, for macOS 15 or, where marked," + "\n" +
        "macOS 26, each matched to the shipped file by its Mach-O UUID and code:" + "\n" +
        "" + "\n" +
        "| Component | macOS arm64 | Licence |" + "\n" +
        "|---|---|---|" + "\n" +
        "| mpv (libmpv), FFmpeg, dav1d | 0.41.0, 8.0.1, 1.5.4 | LGPL-2.1-or-later, LGPL-2.1-or-later, BSD-2-Clause |" + "\n" +
        "| libass | 0.17.4 | ISC |" + "\n" +
        "| libplacebo | 7.351.0 | LGPL-2.1-or-later |" + "\n" +
        "| Little CMS | 2.17 | MIT |" + "\n" +
        "| FreeType (macOS 26 bottle) | 2.14.3 | FTL or GPL-2.0-or-later |" + "\n" +
        "| FriBidi | 1.0.16 | LGPL-2.1-or-later |" + "\n" +
        "| HarfBuzz (macOS 26 bottle) | 14.2.1 | MIT |" + "\n" +
        "| Graphite2 (macOS 26 bottle) | 1.3.15 | LGPL-2.1-or-later |" + "\n" +
        "| libunibreak | 6.1 | Zlib |" + "\n" +
        "| libpng (macOS 26 bottle) | 1.6.58 | libpng-2.0 |" + "\n" +
        "| GLib (macOS 26 bottle) | 2.88.2 | LGPL-2.1-or-later |" + "\n" +
        "| PCRE2 (macOS 26 bottle) | 10.47 | BSD-3-Clause |" + "\n" +
        "| GNU libintl, from gettext (macOS 26 bottle) | 1.0 | LGPL-2.1-or-later |" + "\n" +
        "| shaderc, with glslang 15.3.0 and SPIRV-Tools inside | 2025.3 | Apache-2.0; glslang BSD-3-Clause and others |" + "\n" +
        "| Vulkan loader | 1.4.326 | Apache-2.0 |" + "\n" +
        "" + "\n" +
        "Their corresponding source, with Homebrew's formulas and patches, is a second archive," + "\n" +
        "`mediamp-corresponding-source-0.5.2-macos.tar.gz` (`scripts/build-mediamp-source.sh --macos`)," + "\n" +
        "linked as \"mediamp macOS source\" from the release notes." + "\n" +
        "" + "\n" +
        "### TDLib on the desktop" + "\n" +
        "" + "\n" +
        "tdl-coroutines' JVM artifact (see \"Shared\") bundles TDLib 1.8.67 for Windows, Linux and macOS. On Windows" + "\n" +
        "it ships OpenSSL 3.6.4 (`libcrypto-3-x64.dll`, `libssl-3-x64.dll`, Apache-2.0) and zlib (`z.dll`," + "\n" +
        "Zlib) beside it; on Linux OpenSSL 3.0.13 (Apache-2.0) is linked into `libtdjsonjava.so`. On macOS" + "\n" +
        "it links OpenSSL 3 dynamically, so the macOS build carries `libcrypto.3.dylib` and `libssl.3.dylib`" + "\n" +
        "(Apache-2.0) in the app's resources: Homebrew's `openssl@3` bottle as installed on the Mac that" + "\n" +
        "built that release, source at <https://github.com/openssl/openssl> and in Homebrew's formula." + "\n" +
        "" + "\n" +
        "### Java runtime" + "\n" +
        "" + "\n" +
        "The Windows installer, the Linux tarball and the AppImage carry a trimmed Eclipse Temurin 21" + "\n" +
        "runtime (OpenJDK): GPL-2.0 with the Classpath Exception: <https://adoptium.net/>," + "\n" +
        "source at <https://github.com/adoptium/jdk21u>." + "\n" +
        "" + "\n" +
        "### Desktop libraries" + "\n" +
        "" + "\n" +
        "- Compose Multiplatform 1.12.2 and Material 3 for Compose Multiplatform: Apache License 2.0:" + "\n" +
        "  <https://github.com/JetBrains/compose-multiplatform>" + "\n" +
        "- Skiko (Skia for Kotlin), which Compose for desktop draws with, including the Skia library it" + "\n" +
        "  bundles: Apache License 2.0 (Skiko) and BSD-3-Clause (Skia): <https://github.com/JetBrains/skiko>" + "\n" +
        "- JNA 5.19.1 and JNA Platform: Apache License 2.0 (selected from its LGPL-2.1 or Apache-2.0 dual" + "\n" +
        "  licence): <https://github.com/java-native-access/jna>" + "\n" +
        "- dbus-java 5.2.2 (core and the native unix socket transport): MIT:" + "\n" +
        "  <https://github.com/hypfvieh/dbus-java>" + "\n" +
        "- FileKit 0.16.0: MIT: <https://github.com/vinceglb/FileKit>" + "\n" +
        "- AppDirs 1.4.0: Apache License 2.0: <https://github.com/harawata/appdirs>" + "\n" +
        "- SLF4J 2.0.20 (no-operation binding): MIT: <https://github.com/qos-ch/slf4j>" + "\n" +
        "- Sentry Java SDK 8.61.0 (crash reports, off until turned on, see the privacy page): MIT:" + "\n" +
        "  <https://github.com/getsentry/sentry-java>" + "\n" +
        "" + "\n" +
        "### Fonts on the desktop" + "\n" +
        "" + "\n" +
        "The desktop app bundles subsets of Noto Sans SC, Noto Sans TC, Noto Sans JP, Noto Sans KR, Noto Sans" + "\n" +
        "Devanagari, Noto Sans Bengali, Noto Sans Malayalam and Noto Sans Arabic UI, so Chinese, Japanese," + "\n" +
        "Korean, Hindi, Bengali, Malayalam, Arabic and Persian text draws where the system has no font for" + "\n" +
        "it. SIL Open Font License 1.1. Copyright 2014-2021 Adobe (http://www.adobe.com/), with Reserved" + "\n" +
        "Font Name 'Source' (the CJK fonts), and The Noto Project Authors (the others):" + "\n" +
        "<https://github.com/notofonts>. The subsets keep only the characters TelroNix uses and the common" + "\n" +
        "characters of each script; nothing else in them is changed. The full licence text with each" + "\n" +
        "copyright line travels beside the fonts as `fonts/OFL.txt` inside the app and as `OFL-Noto.txt`" + "\n" +
        "next to these notices in every desktop package." + "\n" +
        "" + "\n" +
        "### Fonts for subtitles" + "\n" +
        "" + "\n" +
        "So a subtitle in any script draws where the system has no font for it, the players bundle Noto Sans" + "\n" +
        "cut to one script each by `ui/fonts/subtitle-fonts.py` (the Regular instance, only that script's" + "\n" +
        "Unicode blocks; nothing else changed). SIL Open Font License 1.1, Copyright 2022-2025 The Noto" + "\n" +
        "Project Authors: <https://github.com/notofonts>. The licence text with each font's copyright line is" + "\n" +
        "`OFL.txt` beside the fonts." + "\n" +
        "" + "\n" +
        "- Desktop (`subfonts/` inside the app): Tamil, Telugu, Kannada, Sinhala, Gujarati, Gurmukhi, Oriya," + "\n" +
        "  Thai, Lao, Myanmar, Khmer, Ethiopic, Georgian, Armenian and Hebrew, given to mpv on Linux next to" + "\n" +
        "  the subsets above." + "\n" +
        "- Android (`assets/fonts/`): Malayalam, used only on a device whose system has no Malayalam font." + "\n" +
        "- Web player: all of the above plus Malayalam, Devanagari, Bengali and Arabic, as WOFF2 files a" + "\n" +
        "  browser fetches only for a line that needs them (listed in its `/licenses.txt` too)." + "\n" +
        "" + "\n" +
        "## Web player (webapp/)" + "\n" +
        "" + "\n" +
        "The SolidJS web player (media.site.example) writes its own complete list at build" + "\n" +
        "time, served as `/licenses.txt` and linked from its Settings (`webapp/notices.config.ts`): every" + "\n" +
        "npm package in its built files with the package's licence text, all MIT, Apache-2.0, BSD-3-Clause" + "\n" +
        "or MPL-2.0 (Mediabunny and its coders, whose source ships in each npm package), plus:" + "\n" +
        "" + "\n" +
        "- FFmpeg (libavcodec, libavutil): LGPL-2.1-or-later, inside Mediabunny's AC-3 and E-AC-3, DTS and" + "\n" +
        "  AAC coders (configured with only those coders, no GPL parts). They are separate files loaded" + "\n" +
        "  only when a video needs them. Source: <https://ffmpeg.org/download.html>; how they are built:" + "\n" +
        "  <https://github.com/Vanilagy/mediabunny/tree/main/packages>." + "\n" +
        "- FFmpeg 9.0 (libavformat, libavcodec, libavutil): LGPL-2.1-or-later, in TelroNix's own libav.js" + "\n" +
        "  6.10.9.0 build (0BSD-style wrapper, with emfiberthreads 1.3, 0BSD) that reads AVI files:" + "\n" +
        "  `webapp/public/libav/`, loaded only when an AVI plays, no GPL parts. Built by" + "\n" +
        "  `webapp/libav/build.sh`; every deploy serves the exact sources at `/libav/sources/`" + "\n" +
        "  (`webapp/libav/sources.sh`)." + "\n" +
        "- Kotlin standard library: Apache-2.0, inside the app's rules compiled from `:core`." + "\n" +
        "" + "\n" +
        "## Shared" + "\n" +
        "" + "\n" +
        "### tdl-coroutines 15.0.0 and TDLib 1.8.67" + "\n" +
        "" + "\n" +
        "- Author: Lukas Brenner and contributors" + "\n" +
        "- Licence: Apache License 2.0" + "\n" +
        "- Source: <https://github.com/g000sha256/tdl-coroutines/tree/15.0.0>" + "\n" +
        "- Exact commit: `1e21103b4204a9dae060b8f203a4fcc1388cdb3d`" + "\n" +
        "- TDLib 1.8.67: Boost Software License 1.0:" + "\n" +
        "  <https://github.com/tdlib/td/tree/bc9c263e2bfee06aaab41e82db51a103376030bc>" + "\n" +
        "" + "\n" +
        "The exact tdl-coroutines and TDLib source revisions are linked here for reproducibility. Both are" + "\n" +
        "under permissive licences. The OpenSSL each platform links is listed in its own section above." + "\n" +
        "" + "\n" +
        "### Kotlin and other libraries" + "\n" +
        "" + "\n" +
        "- Kotlin standard library, kotlinx.coroutines and kotlinx.serialization: Apache License 2.0:" + "\n" +
        "  <https://github.com/JetBrains/kotlin> and <https://github.com/Kotlin/kotlinx.coroutines>" + "\n" +
        "- ZXing Core 3.5.4: Apache License 2.0: <https://github.com/zxing/zxing/tree/zxing-3.5.4>" + "\n" +
        "- JetBrains annotations: Apache License 2.0: <https://github.com/JetBrains/java-annotations>" + "\n" +
        "" + "\n" +
        "The Gradle wrapper scripts are provided under Apache License 2.0. Test-only dependencies are not" + "\n" +
        "packaged in any build." + "\n" +
        "" + "\n" +
        "## Data from online services" + "\n" +
        "" + "\n" +
        "Nothing below ships in a build: it is looked up while online metadata is on, cached on the device" + "\n" +
        "and credited in About." + "\n" +
        "" + "\n" +
        "- TMDB (<https://www.themoviedb.org>): posters, overviews, cast and the TMDB score. This product" + "\n" +
        "  uses the TMDB API but is not endorsed or certified by TMDB." + "\n" +
        "- TVmaze (<https://www.tvmaze.com>): shows, episodes and the TVmaze score, CC BY-SA 4.0." + "\n" +
        "- AniList (<https://anilist.co>): anime and the AniList score." + "\n" +
        "- OMDb, the Open Movie Database (<https://www.omdbapi.com>): the IMDb, Rotten Tomatoes and" + "\n" +
        "  Metacritic scores on a detail page, asked by IMDb id with the build's key or the viewer's own." + "\n" +
        "  OMDb's data is CC BY-NC 4.0 (<https://creativecommons.org/licenses/by-nc/4.0/>); TelroNix is" + "\n" +
        "  free and non-commercial." + "\n" +
        "- Wikidata (<https://www.wikidata.org>): the Rotten Tomatoes and Metacritic scores on a detail" + "\n" +
        "  page when OMDb cannot answer, asked by IMDb id on the Wikidata Query Service. Wikidata's data" + "\n" +
        "  is CC0 1.0 (<https://creativecommons.org/publicdomain/zero/1.0/>)." + "\n" +
        "" + "\n" +
        "## Visual assets" + "\n" +
        "" + "\n" +
        "- Poppins fonts: SIL Open Font License 1.1. The full text is in `site/public/fonts/OFL-Poppins.txt`." + "\n" +
        "- The player mark was adapted and recoloured from a player icon on SVG Repo" + "\n" +
        "  (<https://www.svgrepo.com>), used under the licence that icon is published with there. SVG Repo" + "\n" +
        "  is credited in the website footer and the README." + "\n" +
        "- Hugeicons free icons (`@hugeicons/core-free-icons`, Stroke Rounded), MIT License, Copyright (c)" + "\n" +
        "  2025 Hugeicons (<https://hugeicons.com>, <https://www.npmjs.com/package/@hugeicons/core-free-icons>):" + "\n" +
        "  every icon in the app (`TmIcons.kt` and the player and notification `ic_*.xml` drawables)," + "\n" +
        "  converted to Compose and Android vectors. Permission is hereby granted, free of charge, to any" + "\n" +
        "  person obtaining a copy of this software and associated documentation files (the \"Software\")," + "\n" +
        "  to deal in the Software without restriction, including without limitation the rights to use," + "\n" +
        "  copy, modify, merge, publish, distribute, sublicense, and/or sell copies of the Software, and to" + "\n" +
        "  permit persons to whom the Software is furnished to do so, subject to the following conditions:" + "\n" +
        "  The above copyright notice and this permission notice shall be included in all copies or" + "\n" +
        "  substantial portions of the Software. THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY" + "\n" +
        "  KIND, EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY, FITNESS" + "\n" +
        "  FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS" + "\n" +
        "  BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR" + "\n" +
        "  OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS" + "\n" +
        "  IN THE SOFTWARE. The phone's morphing play and pause glyph (`PlayPauseIcon.kt`) is drawn in code" + "\n" +
        "  by TelroNix." + "\n" +
        "- The TMDB logo in About is TMDB's own (<https://www.themoviedb.org/about/logos-attribution>)," + "\n" +
        "  shown with the notice their terms ask for: this product uses the TMDB API but is not endorsed or" + "\n" +
        "  certified by TMDB." + "\n" +
        "- The screenshot fixture's (promo build only, never released) Big Buck Bunny poster and landscape" + "\n" +
        "  (`promo_bbb_*.webp`) are (c) Blender Foundation, peach.blender.org, CC BY 3.0" + "\n" +
        "  (<https://creativecommons.org/licenses/by/3.0/>), via Wikimedia Commons, scaled down." + "\n" +
        "- The screenshot fixture's demo artwork (promo build only, never released; `promo_*_poster`," + "\n" +
        "  `_backdrop` and `_e1` to `_e4` WebPs) is cut from photos on Unsplash, used under the Unsplash" + "\n" +
        "  License (<https://unsplash.com/license>): Priya Lander, NASA, Tomas Reed, Elena" + "\n" +
        "  Marsh, Oskar Vey and Nina Holt. Each photo's page and photographer are" + "\n" +
        "  listed in `docs/promo-art/CREDITS.md`." + "\n" +
        "" + "\n" +
        "## Licence texts" + "\n" +
        "" + "\n" +
        "- GPL-3.0: <https://www.gnu.org/licenses/gpl-3.0.html> (also the `LICENSE` file)" + "\n" +
        "- GPL-2.0: <https://www.gnu.org/licenses/old-licenses/gpl-2.0.html>" + "\n" +
        "- LGPL-3.0: <https://www.gnu.org/licenses/lgpl-3.0.html>" + "\n" +
        "- LGPL-2.1: <https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html>" + "\n" +
        "- GCC Runtime Library Exception 3.1: <https://www.gnu.org/licenses/gcc-exception-3.1.html>" + "\n" +
        "- Classpath Exception: <https://openjdk.org/legal/gplv2+ce.html>" + "\n" +
        "- Apache-2.0: <https://www.apache.org/licenses/LICENSE-2.0>" + "\n" +
        "- MIT: <https://opensource.org/license/mit>" + "\n" +
        "- BSD-2-Clause and BSD-3-Clause: <https://opensource.org/license/bsd-2-clause> and" + "\n" +
        "  <https://opensource.org/license/bsd-3-clause>" + "\n" +
        "- ISC: <https://opensource.org/license/isc-license-txt>" + "\n" +
        "- Zlib: <https://opensource.org/license/zlib>" + "\n" +
        "- FreeType Project License: <https://gitlab.freedesktop.org/freetype/freetype/-/blob/master/docs/FTL.TXT>" + "\n" +
        "- libpng: <http://www.libpng.org/pub/png/src/libpng-LICENSE.txt>" + "\n" +
        "- OpenSSL 1.1.1 (OpenSSL and SSLeay): <https://www.openssl.org/source/license-openssl-ssleay.txt>" + "\n" +
        "- Boost-1.0: <https://www.boost.org/LICENSE_1_0.txt>" + "\n" +
        "- CC BY 3.0: <https://creativecommons.org/licenses/by/3.0/legalcode>" + "\n" +
        "- CC BY 4.0: <https://creativecommons.org/licenses/by/4.0/legalcode>" + "\n" +
        "- SIL OFL-1.1: <https://openfontlicense.org>" + "\n" +
        ""
}
