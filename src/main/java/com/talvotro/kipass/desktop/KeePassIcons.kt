package com.talvotro.kipass.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.NoteAdd
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.FolderSpecial
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Scanner
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SdStorage
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * KeePass標準のアイコンID (0..68) に対応するアイコン。
 */
internal object KeePassIcons {
    /**
     * Equals the number of entries in the list, 69, so valid ids are 0 through 68.
     */
    val count: Int
        get() = icons.size

    /** 範囲外のidには0番のアイコンを返す。 */
    fun icon(id: Int): ImageVector =
        if (id in icons.indices) icons[id] else icons[0]

    /**
     * The position in this list is the KeePass icon id, so entries must not be inserted, removed
     * or reordered, or stored ids will show the wrong icon. Some ids share an icon: Terminal is
     * used at 29 and 30, and Folder at 48 and 50. Out-of-range ids fall back to entry 0, so a new
     * icon must be appended at the end.
     */
    private val icons: List<ImageVector> = listOf(
        /* 0*/ Icons.Filled.Key, /* 1*/ Icons.Filled.Public, /* 2*/ Icons.Filled.Warning,
        /* 3*/ Icons.Filled.Dns, /* 4*/ Icons.Filled.FolderSpecial, /* 5*/ Icons.Filled.Forum,
        /* 6*/ Icons.Filled.Extension, /* 7*/ Icons.Filled.Description, /* 8*/ Icons.Filled.Power,
        /* 9*/ Icons.Filled.Badge,

        /* 10*/ Icons.Filled.PhotoCamera, /* 11*/ Icons.Filled.Videocam,
        /* 12*/ Icons.Filled.SettingsRemote, /* 13*/ Icons.Filled.VpnKey, /* 14*/ Icons.Filled.Bolt,
        /* 15*/ Icons.Filled.Scanner, /* 16*/ Icons.Filled.Stars, /* 17*/ Icons.Filled.Album,
        /* 18*/ Icons.Filled.DesktopWindows, /* 19*/ Icons.Filled.Email,

        /* 20*/ Icons.Filled.Settings, /* 21*/ Icons.Filled.Checklist,
        /* 22*/ Icons.AutoMirrored.Filled.NoteAdd, /* 23*/ Icons.Filled.Tv,
        /* 24*/ Icons.Filled.BatteryAlert, /* 25*/ Icons.Filled.MarkEmailUnread,
        /* 26*/ Icons.Filled.Storage, /* 27*/ Icons.Filled.SdStorage,
        /* 28*/ Icons.AutoMirrored.Filled.Article, /* 29*/ Icons.Filled.Terminal,

        /* 30*/ Icons.Filled.Terminal, /* 31*/ Icons.Filled.Print, /* 32*/ Icons.Filled.Apps,
        /* 33*/ Icons.Filled.PlayCircle, /* 34*/ Icons.Filled.Build, /* 35*/ Icons.Filled.Lan,
        /* 36*/ Icons.Filled.Archive, /* 37*/ Icons.Filled.AccountBalance,
        /* 38*/ Icons.Filled.Computer, /* 39*/ Icons.Filled.Schedule,

        /* 40*/ Icons.Filled.Search, /* 41*/ Icons.Filled.Flag, /* 42*/ Icons.Filled.Memory,
        /* 43*/ Icons.Filled.Delete, /* 44*/ Icons.AutoMirrored.Filled.StickyNote2,
        /* 45*/ Icons.Filled.HourglassBottom, /* 46*/ Icons.Filled.Info, /* 47*/ Icons.Filled.Inventory2,
        /* 48*/ Icons.Filled.Folder, /* 49*/ Icons.Filled.FolderOpen,

        /* 50*/ Icons.Filled.Folder, /* 51*/ Icons.Filled.LockOpen, /* 52*/ Icons.Filled.Lock,
        /* 53*/ Icons.Filled.CheckCircle, /* 54*/ Icons.Filled.Edit, /* 55*/ Icons.Filled.Image,
        /* 56*/ Icons.Filled.Book, /* 57*/ Icons.AutoMirrored.Filled.List,
        /* 58*/ Icons.Filled.AdminPanelSettings, /* 59*/ Icons.Filled.Handyman,

        /* 60*/ Icons.Filled.Home, /* 61*/ Icons.Filled.Star, /* 62*/ Icons.Filled.Pets,
        /* 63*/ Icons.Filled.Gesture, /* 64*/ Icons.Filled.PhoneIphone,
        /* 65*/ Icons.AutoMirrored.Filled.MenuBook, /* 66*/ Icons.Filled.AttachMoney,
        /* 67*/ Icons.Filled.VerifiedUser, /* 68*/ Icons.Filled.Smartphone,
    )

}
