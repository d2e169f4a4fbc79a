/**
 * Holds the built-in English strings, stored in the inherited table under numeric keys.
 * LocalizedStrings.createBundle falls back to this class only when no named bundle class can be
 * loaded, and getString then reads every text from here.
 */
public final
class DefaultResources extends LocalizedStrings
{
    public
    DefaultResources()
    {
        // Keys 1 to 5 label commands. Key 8 is the home form's title, key 9 the title of error
        // alerts, and key 10 the message MainMidlet shows when Bluetooth or file access is
        // missing.
        strings.put("1", "Exit");
        strings.put("2", "OK");
        strings.put("3", "Help");
        strings.put("4", "Back");
        strings.put("5", "About");
        strings.put("6", "Disclaimer");
        strings.put("7", "Play");
        strings.put("8", "QuickShare");
        strings.put("9", "Error");
        strings.put("10", "Sorry, QuickShare can't be used because one or more required features are missing on your phone: Bluetooth, Access Local File.");

        // These are section captions. When no peers are known, HomeForm appends key 25 directly to
        // key 20, so the caption reads as the heading followed by the none marker.
        strings.put("20", "Nearby Phones");
        strings.put("21", "My Phone");

        strings.put("22", "Picture");
        strings.put("23", "Music");
        strings.put("24", "Video");

        strings.put("25", "(none)");
        strings.put("26", "Standby");

        // Key 27 is shown by the home form's About command and key 28 by its Disclaimer command.
        strings.put("27", "QuickShare Version 1.0 Beta\n\nProduct of Sampleco, Inc. All rights reserved.\nPlease contact info@sampleco.example for more information.");
        strings.put("28", "Sampleco and its products do not encourage, nor facilitate, illegal copying of copyrighted materials. QuickShare playes media files on other devices without making the material permanantly saved on other devices. Furthermore, only media files you want to be shared are visible to other users. Your privacy will not be violated.");

        // Keys 30 to 32 label the default commands of the local image, music and video icons. Keys
        // 33 to 35 label the same three icons on a nearby phone's row.
        strings.put("30", "Image Share Policy");
        strings.put("31", "Music Share Policy");
        strings.put("32", "Video Share Policy");

        strings.put("33", "Get Image");
        strings.put("34", "Get Music");
        strings.put("35", "Get Video");

        strings.put("70", "Files on My Phone");
        strings.put("71", "Files on");

        strings.put("40", "Share All");
        strings.put("41", "Share None");
        strings.put("42", "Toggle Share/Hide");

        strings.put("43", "Failed to save file share policy");

        strings.put("50", "Playing My Media");
        strings.put("51", "Data From");

        strings.put("52", "Please wait ...");
        strings.put("53", "0:00");
        strings.put("54", "Failed to play media file");

        strings.put("60", "Requested file can't be found");

        // The 800 series holds help texts. Key 800 is what the home form's Help command shows.
        strings.put("800", "'My Phone' section has three icons representing three media types: image, music, video. If there are files of a type that have specified as sharable, the corresponding will be shown with green border. Select a media type to review and change what files of the type can be shared.\n\n'Nearby Phones' section shows media files on phones in close proximity (a room, a bus, etc). The green border surrounding each media type icon indicates if there is any sharable file of that media type. Click on an icon with green border to see list of files that you can play.");

        strings.put(
            "802", "This screen shows all media files of the selected type on your phone. " +
            "A green symbol with each file shows the file is sharable " +
            "and can be played by other nearby phones that runs QuickShare. " +
            "Select 'Share All' to make all files sharable; " +
            "or 'Share None' to make all hidden. " +
            "Use 'Toggle Share/Hide' to change a file's status.\n\n" +
            "Select a file to play it (or show the image).\n\n" +
            "Note that when a file is 'shared' by other phones, " +
            "the file will not be saved on the phones. " +
            "Other phones can play your shared music/video, " +
            "or display your shared image. " +
            "As soon as you move out of range (30 to 300 feet), " +
            "or change your file sharing policy, other phones will not " +
            "be able to share your files. " +
            "Under no circumstance will other phones be able to update/destroy your files, " +
            "nor can they view/change your file sharing policy.");

        strings.put(
            "803", "This screen shows media files of the selected type on a nearby phone. " +
            "Select a file to play it (or show the image)." +
            "The /music/video/image from other phone will be played once, " +
            "and will not be saved on your phone.");

        strings.put(
            "801", "Play a media file or show a image, depending on the media type. " +
            "The /music/video/image from other phone will be played once, " +
            "and will not be saved on your phone. " +
            "If the other phone moved out of range (30 to 300 feet) before " +
            "or during media transmission, you may not get the content.");

        strings.put("900", "Thank you for using QuickShare. Goodbye.");
    }
}
