/*
 * Shows the help videos page: a tappable credit line at the top, then a list of tutorial and
 * lesson entries that each open a video in an outside viewer. onCreateView builds a flat list of
 * VideoItem records in display order and gives it to VideoAdapter, which inflates one of three row
 * layouts based on the item type. The click handler reads the tapped item back from the same
 * adapter by position. It acts only on Row items, and adds caption parameters to the address on
 * non-English devices.
 */
package com.dorrevan.app.module.help;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.util.WindowInsetsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import logging.Logger;

@SuppressWarnings("deprecation")
public class VideosFragment extends Fragment{

    public static VideosFragment newInstance() {
        VideosFragment fragment = new VideosFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        View top = inflater.inflate(R.layout.fragment_help_tab_videos, container, false);

        // The whole credit container is the tap target and opens a fixed web address.
        ViewGroup tidepoolsLinkContainer = (ViewGroup) top.findViewById(R.id.help_videos_by_link_container);
        tidepoolsLinkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse("https://www.bluehourphotoventures.com"));
                startActivity(launchIntent);
            }
        });

        TextView linkTextView = (TextView) top.findViewById(R.id.help_videos_by_link);
        // Colors only the credit phrase inside the localized string. The span covers 23 characters
        // from where the phrase starts, which is exactly the phrase's length. Every translation of
        // videos_by must contain the phrase word for word, because otherwise indexOf returns -1
        // and setSpan rejects a negative start.
        String linkValue = getString(R.string.videos_by);
        int linkStartIndex = linkValue.indexOf("BlueHour Photo Ventures");
        Spannable linkValueSpan = new SpannableString(linkValue);
        linkValueSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.theme_highlight)), linkStartIndex, linkStartIndex + 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The SPANNABLE buffer type keeps the color span when the text is set.
        linkTextView.setText(linkValueSpan, TextView.BufferType.SPANNABLE);

        final ListView videosList = (ListView) top.findViewById(R.id.videos_list);

        // List order is display order. Position 0 is the disclaimer, 1 is the tutorials header, 2
        // to 8 are the seven tutorials, 9 is the lessons header and 10 to 12 are the three
        // lessons. The click handler depends on list positions matching these indexes.
        List<VideoItem> videos = new ArrayList<>();
        videos.add(new VideoItem(VideoItem.ItemType.Disclaimer, getString(R.string.lite_help_disclaimer)));
        videos.add(new VideoItem(VideoItem.ItemType.SectionHeader, getString(R.string.tutorials)));

        // Each Row carries a localized title, the video address, a fixed English label and a
        // thumbnail drawable.
        videos.add(new VideoItem(VideoItem.ItemType.Row, getString(R.string.app_display_name_full) + ": " + getString(R.string.overview), "https://www.youtube.com/watch?v=zzKOBtTbUmg", "Tutorial: Overview", R.drawable.thumbnail_logo));
        videos.add(new VideoItem(VideoItem.ItemType.Row, getString(R.string.act_main_menu_calibration), "https://www.youtube.com/watch?v=28VpNkRF-7Y", "Tutorial: Calibration", R.drawable.thumbnail_calibration));
        videos.add(new VideoItem(VideoItem.ItemType.Row, getString(R.string.tutorial_info_panel_title), "https://www.youtube.com/watch?v=86ZIjAlXDLM", "Tutorial: Info Panels", R.drawable.thumbnail_info));
        videos.add(new VideoItem(VideoItem.ItemType.Row, getString(R.string.act_main_menu_compass), "https://www.youtube.com/watch?v=mh6RDtQiI0U","Tutorial: Compass",  R.drawable.thumbnail_compass));
        videos.add(new VideoItem(VideoItem.ItemType.Row, getString(R.string.act_main_menu_camera), "https://www.youtube.com/watch?v=-ixs1pPUtiM", "Tutorial: Live View", R.drawable.thumbnail_live));
        videos.add(new VideoItem(VideoItem.ItemType.Row, getString(R.string.act_main_menu_map), "https://www.youtube.com/watch?v=eloN8QArTgA", "Tutorial: Map View", R.drawable.thumbnail_map));
        videos.add(new VideoItem(VideoItem.ItemType.Row, getString(R.string.photo_opportunities), "https://www.youtube.com/watch?v=8wpfORhhTpI", "Tutorial: Photo Opportunities", R.drawable.thumbnail_ops));

        videos.add(new VideoItem(VideoItem.ItemType.SectionHeader, getString(R.string.lessons)));
        videos.add(new VideoItem(VideoItem.ItemType.Row, getString(R.string.act_details_sun_rise), "https://www.youtube.com/watch?v=2dSYA1BX56k", "Lesson: Sunrise", R.drawable.thumbnail_sun));
        videos.add(new VideoItem(VideoItem.ItemType.Row, getString(R.string.moon_phase_full_moon), "https://www.youtube.com/watch?v=0vW_fTQlDhg", "Lesson: Moon", R.drawable.thumbnail_moon));
        videos.add(new VideoItem(VideoItem.ItemType.Row, getString(R.string.milky_way), "https://www.youtube.com/watch?v=kCRy-CQCm0Y", "Lesson: Milky Way", R.drawable.thumbnail_mw));

        videosList.setAdapter(new VideoAdapter(videos));

        final Fragment fragment = this;

        // Headers and the disclaimer are list items too and also raise clicks, so the type check
        // below ignores them.
        videosList.setOnItemClickListener(
                (parent, view, position, id) -> {
                    VideoAdapter videoAdapter = ((VideoAdapter) videosList.getAdapter());
                    VideoItem videoItem = videoAdapter.getItem(position);

                    if (videoItem.getType() == VideoItem.ItemType.Row) {
                        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                        String url = videoItem.getUrl();
                        // The language is read when the row is tapped, so it reflects the locale
                        // at that moment.
                        String language = fragment.getResources().getConfiguration().locale.getLanguage();

                        // Every stored address already has a "?v=" query, so the parameters are
                        // joined with "&". On a German device a tap opens
                        // "...watch?v=ID&cc_load_policy=1&yt:cc=on", while English devices get the
                        // address unchanged.
                        if (! new Locale("en").getLanguage().equals(language)) {
                            // Set the Youtube CC closed captioning (for non-English languages)
                            url = url + "&cc_load_policy=1&yt:cc=on";
                        }

                        launchIntent.setData(Uri.parse(url));
                        startActivity(launchIntent);

                        HashMap<String, String> attributes = new HashMap<>();
                        attributes.put("Video", videoItem.getLabel());

                        // Logs the final address, including any caption parameters.
                        Logger.log("HelpVideosFragment: url" + url);
                    }
                }
        );

        ViewGroup videosContainer = (ViewGroup) top.findViewById(R.id.help_videos_container);
        // The bottom inset pads the whole container that holds the credit line and the list.
        ViewCompat.setOnApplyWindowInsetsListener(videosContainer, (v, insets) -> {
            WindowInsetsHelper.applyBottomInsetToView(videosContainer, insets);
            return insets;
        });

        return top;
    }

    /**
     * One list entry. Its type decides which layout VideoAdapter inflates and whether a tap does
     * anything.
     */
    protected static class VideoItem {
        public enum ItemType {
            Row,
            SectionHeader,
            Disclaimer
        }

        private ItemType type;
        private String title;
        private String url;
        private String label;
        private int thumbnailRes;

        /**
         * Used for headers and the disclaimer. url and label stay null and thumbnailRes stays 0,
         * so those getters give real values only for Row items.
         */
        public VideoItem(ItemType type, String title) {
            this.type = type;
            this.title = title;
        }

        public VideoItem(ItemType type, String title, String url, String label, int thumbnailRes) {
            this.type = type;
            this.title = title;
            this.url = url;
            this.label = label;
            this.thumbnailRes = thumbnailRes;
        }

        public String getLabel() {
            return label;
        }

        public int getThumbnailRes() {
            return thumbnailRes;
        }

        public ItemType getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Adapter over the list it is given at construction. Each item id is simply its position.
     */
    private class VideoAdapter extends BaseAdapter {
        private List<VideoItem> items = null;

        @SuppressWarnings("unused")
		private VideoAdapter() {
        }

        public VideoAdapter(List<VideoItem> items) {
            this.items = items;
        }

        @Override
        public VideoItem getItem(int index) {
            return items.get(index);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Inflates a new view on every call, with no parent, and picks the layout by item
            // type. The disclaimer and row layouts show the title as given, rows also set the
            // thumbnail, and section headers are upper-cased with the device locale.
            View resultView = null;
            final LayoutInflater layoutInflater = getLayoutInflater();
            final VideoItem item = getItem(i);

            switch (item.getType()) {
                case Disclaimer:
                    resultView = layoutInflater.inflate(R.layout.list_item_help_video_disclaimer, null);
                    TextView titleView = (TextView) resultView.findViewById(R.id.help_video_disclaimer_title);
                    titleView.setText(item.getTitle());
                    break;
                case Row:
                    resultView = layoutInflater.inflate(R.layout.list_item_help_video, null);
                    titleView = (TextView) resultView.findViewById(R.id.help_video_item_title);
                    titleView.setText(item.getTitle());

                    ImageView thumbnail = (ImageView) resultView.findViewById(R.id.help_video_item_img);
                    thumbnail.setImageResource(item.getThumbnailRes());

                    break;
                case SectionHeader:
                    resultView = layoutInflater.inflate(R.layout.list_item_help_video_section, null);
                    titleView = (TextView) resultView.findViewById(R.id.help_video_item_title);
                    titleView.setText(item.getTitle().toUpperCase(getResources().getConfiguration().locale));
                    break;
                default:
                    break;
            }
            return resultView;
        }
    }
}
